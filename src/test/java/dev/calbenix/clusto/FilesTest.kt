/*
 * Checks the file side of the ClustoAndroid bridge under Robolectric: handing a staged APK to the
 * package installer through the file provider, choosing a save location with the system document
 * picker and then writing staged bytes there once, and publishing staged bytes to Downloads
 * through MediaStore. Each test stages a file in the activity's cache directory, calls the bridge,
 * runs the main looper, and then reads what the shadows recorded: started activities, scripts sent
 * to the page, and the content resolver's streams and statements.
 */
package dev.calbenix.clusto

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesTest {
  /**
   * JUnit builds a new instance for each test, so every test gets its own launched activity and
   * bridge.
   */
  private val activity = launch()
  private val bridge = activity.bridge()

  /**
   * Writes the bytes into cacheDir under the given name and returns the file; the tests show the
   * bridge accepts only paths inside cacheDir.
   */
  private fun staged(name: String, bytes: ByteArray = byteArrayOf(1, 2, 3)) =
    File(activity.cacheDir, name).apply { writeBytes(bytes) }

  @Test
  fun installApkHandsTheStagedApkToTheInstaller() {
    val apk = byteArrayOf(0x50, 0x4b, 3, 4)
    // installApk answers at once, but the test runs the main looper before it reads the started
    // installer activity.
    assertEquals("ok", bridge.installApk(staged("update.apk", apk).path))
    idle()
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The staged file cacheDir/update.apk is expected to map to the provider's cache path:
    // .../fileprovider/cache/update.apk.
    assertEquals("content://dev.calbenix.clusto.fileprovider/cache/update.apk", intent.dataString)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // Masking keeps the check true whatever other flags the intent carries.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The installer reads the APK through the provider.
    assertArrayEquals(apk, activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
  }

  @Test
  fun installApkRefusesWhatIsNotAStagedApk() {
    val outside = File(activity.filesDir, "a.apk").apply { writeText("x") }
    // Three refusals by location or name: a file outside cacheDir, a path that starts with
    // cacheDir but climbs out with "..", so the check goes by the resolved path, and a staged file
    // without the .apk ending. Each message echoes the path as given.
    assertEquals("error: not a staged download: ${outside.path}", bridge.installApk(outside.path))
    val escaping = "${activity.cacheDir}/../files/a.apk"
    assertEquals("error: not a staged download: $escaping", bridge.installApk(escaping))
    val text = staged("notes.txt").path
    assertEquals("error: not an APK: $text", bridge.installApk(text))
    val missing = File(activity.cacheDir, "gone.apk").path
    assertEquals("error: file not found at $missing", bridge.installApk(missing))
    idle()
    // None of the refused calls starts an installer.
    assertEquals(null, shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun pickedLocationReceivesTheStagedBytesOnce() {
    // The picker is expected with request code 9137, a MIME type taken from the name's extension
    // (report.pdf gives application/pdf) and the name as title.
    assertEquals("ok", bridge.pickSaveLocation("r1", "report.pdf"))
    idle()
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(9137, picker.requestCode)
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
    assertEquals("application/pdf", picker.intent.type)
    assertEquals("report.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE))

    val uri = "content://com.android.externalstorage.documents/document/report.pdf"
    val destination = ByteArrayOutputStream()
    // Registering a stream lets the test capture what the app writes to the picked URI.
    shadowOf(activity.contentResolver).registerOutputStream(Uri.parse(uri), destination)
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
    // The picked URI reaches the page keyed by the request id r1, quoted as q quotes it.
    assertEquals("window.__clustoOnSaveLocationPicked && window.__clustoOnSaveLocationPicked(\"r1\", ${q(uri)});", activity.lastJs())

    val source = staged("stage.bin", byteArrayOf(7, 8, 9))
    // saveToUri returns before the copy finishes, so awaitJs polls until the success script for r1
    // names report.pdf; by then the staged source has been deleted.
    assertEquals("ok", bridge.saveToUri("r1", source.path, uri))
    activity.awaitJs { it == "window.__clustoOnSaveResult && window.__clustoOnSaveResult(\"r1\", true, \"report.pdf\");" }
    assertArrayEquals(byteArrayOf(7, 8, 9), destination.toByteArray())
    assertEquals(false, source.exists())

    // The pick is used up, and a URI the picker never gave is refused.
    val again = staged("again.bin").path
    assertEquals("error: destination was not picked in the save dialog", bridge.saveToUri("r1", again, uri))
  }

  @Test
  fun aCancelledOrUnstartablePickerAnswersAnEmptyLocation() {
    bridge.pickSaveLocation("r2", "a.txt")
    idle()
    // A cancelled picker with no data answers r2 with an empty string.
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals("window.__clustoOnSaveLocationPicked && window.__clustoOnSaveLocationPicked(\"r2\", \"\");", activity.lastJs())

    // With checkActivities on, starting an activity nobody handles throws, and the bridge answers
    // r3 with an empty location; lastJs runs the looper itself.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    bridge.pickSaveLocation("r3", "a.txt")
    assertEquals("window.__clustoOnSaveLocationPicked && window.__clustoOnSaveLocationPicked(\"r3\", \"\");", activity.lastJs())
  }

  @Test
  fun saveToDownloadsPublishesAMediaStoreEntryWithTheBytes() {
    val resolver = shadowOf(activity.contentResolver)
    val written = ByteArrayOutputStream()
    // The test registers the stream at id 1, the row it expects the shadow resolver's first insert
    // under Downloads to yield.
    resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), written)
    // The given name ../x/log.txt is cut to its last segment, and the result reports the relative
    // path Download/log.txt.
    assertEquals("ok", bridge.saveToDownloads("d1", staged("stage.bin", byteArrayOf(4, 5)).path, "../x/log.txt"))
    activity.awaitJs { it == "window.__clustoOnSaveResult && window.__clustoOnSaveResult(\"d1\", true, ${q("Download/log.txt")});" }
    assertArrayEquals(byteArrayOf(4, 5), written.toByteArray())
    val inserted: ContentValues = resolver.insertStatements.single().contentValues
    assertEquals("log.txt", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    assertEquals("text/plain", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    assertEquals("Download", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    // After the bytes are written, one update clears IS_PENDING to 0.
    assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
  }
}
