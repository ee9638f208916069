/*
 * Checks the ClustoSpeech bridge. hello hands the page a key that every other call must carry;
 * recognition sessions stream events to the page and restart until stopped; the microphone
 * permission is asked for and answered; speech output chooses a voice and handles engine failure;
 * and status and download report and fetch recognition language packs. The page's side is read
 * back by decoding each window.__clustoSpeechEvent script, and the recognizer and speech engine
 * are driven through Robolectric's shadows.
 */
package dev.calbenix.clusto

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
  private val activity = launch()
  private val bridge = shadowOf(activity.webView).getJavascriptInterface("ClustoSpeech") as ClustoSpeech.Bridge
  /**
   * Read from the bridge's speech object; a call with any other key is refused.
   */
  private val key = bridge.speech.key

  /** The speech events the page got, each as "type" or "type:field" for the field given. */
  private fun events(field: String? = null): List<String> = activity.scripts()
    .filter { it.startsWith("window.__clustoSpeechEvent") }
    .map { JSONObject(JSONTokener(it.substringAfter("Event(").removeSuffix(");")).nextValue() as String) }
    .map { e -> e.getString("type") + if (field != null && e.has(field)) ":" + e.get(field) else "" }

  /**
   * The shadow of the recognizer created most recently.
   */
  private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

  private fun results(text: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
  }

  private fun grantMicrophone() =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

  @Test
  fun helloSendsTheKeyAndOtherKeysAreRefused() {
    assertEquals("ok", bridge.hello())
    // hello sends one key event; the refused calls add none, so the list is unchanged.
    assertEquals(listOf("key:$key"), events("key"))
    assertEquals("error: bad key", bridge.listen("nope", "L1", "en-US", 800))
    assertEquals("error: bad key", bridge.speak(key.reversed(), "u1", "hi", "en", 1f))
    assertEquals(listOf("key:$key"), events("key"))
  }

  @Test
  fun listenStreamsEventsAndRestartsUntilStopped() {
    grantMicrophone()
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    assertEquals("ok", bridge.listen(key, "L1", "en-US", 50))
    idle()
    val first = recognizer().lastRecognizerIntent
    assertEquals("en-US", first.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    // A requested silence of 50 ms reaches the recognizer as 300 ms.
    assertEquals(300L, first.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0))
    recognizer().triggerOnReadyForSpeech(Bundle())
    recognizer().triggerOnRmsChanged(4f)
    recognizer().triggerOnPartialResults(results("hel"))
    // The final text is trimmed, and a result starts a new pass with a new intent.
    recognizer().triggerOnResults(results("  hello  "))
    assertNotSame(first, recognizer().lastRecognizerIntent) // a new pass
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) // keeps listening
    bridge.stopListen(key, "L1")
    idle()
    // A result arriving after stopListen is still sent as final, and end follows it.
    recognizer().triggerOnResults(results("bye"))
    assertEquals(listOf("ready:L1", "level:L1", "partial:L1", "final:L1", "final:L1", "end:L1"), events("id"))
    assertEquals(listOf("ready", "level", "partial:hel", "final:hello", "final:bye", "end"), events("text"))
  }

  @Test
  fun aHardErrorOrNoRecognizerEndsTheSession() {
    grantMicrophone()
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    bridge.listen(key, "L1", "en-US", 800)
    idle()
    // ERROR_AUDIO ends L1 with reason audio; with on-device recognition unavailable, L2 ends at
    // once with reason unavailable. Each error is followed by an end event for its id.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO)
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    bridge.listen(key, "L2", "en-US", 800)
    assertEquals(listOf("error:audio", "end", "error:unavailable", "end"), events("reason"))
    assertEquals(listOf("error:L1", "end:L1", "error:L2", "end:L2"), events("id"))
  }

  /** Answers the microphone prompt as the system does. */
  private fun answerMicrophone(result: Int) {
    val prompt = shadowOf(activity).nextStartedActivityForResult
    // The result carries the permission names and results as the system's permission activity
    // returns them.
    assertEquals(9138, prompt.requestCode)
    shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.RECORD_AUDIO))
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
  }

  @Test
  fun listenAsksForTheMicrophoneThenStartsOnGrantOrEndsOnDenial() {
    bridge.listen(key, "L1", "en-US", 800)
    idle()
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    answerMicrophone(PackageManager.PERMISSION_DENIED)
    // Denial ends L1 with reason permission and then end.
    assertEquals(listOf("error:permission", "end"), events("reason"))

    bridge.listen(key, "L2", "en-US", 800)
    idle()
    // Granting in the shadow app first means the permission is also reported as held once the
    // prompt is answered.
    grantMicrophone()
    answerMicrophone(PackageManager.PERMISSION_GRANTED)
    recognizer().triggerOnReadyForSpeech(Bundle())
    assertEquals(listOf("error:L1", "end:L1", "ready:L2"), events("id"))
  }

  private fun voice(name: String, tag: String, quality: Int, network: Boolean = false, features: Set<String> = emptySet()) =
    Voice(name, Locale.forLanguageTag(tag), quality, Voice.LATENCY_NORMAL, network, features)

  @Test
  fun speakUsesTheBestInstalledOfflineVoiceAtAClampedRate() {
    listOf(
      voice("net", "en-US", Voice.QUALITY_VERY_HIGH, network = true),
      voice("missing", "en-US", Voice.QUALITY_VERY_HIGH, features = setOf("notInstalled")),
      voice("good", "en-GB", Voice.QUALITY_HIGH),
      voice("plain", "en-US", Voice.QUALITY_NORMAL),
      voice("french", "fr-FR", Voice.QUALITY_VERY_HIGH),
    ).forEach(ShadowTextToSpeech::addVoice)
    // Expected choice: net needs the network, missing has the notInstalled feature and french is
    // the wrong language, so good (en-GB, high) wins over plain (en-US, normal). The requested
    // rate 3 is clamped and reaches the engine's rate parameter as 200.
    assertEquals("ok", bridge.speak(key, "u1", "hello", "en-US", 3f))
    // No German voice exists, so u2 is answered with ok false, and before u1.
    bridge.speak(key, "u2", "hallo", "de", 1f)
    idle()
    val tts = shadowOf(bridge.speech.tts)
    // Speak requests wait until the engine's init listener reports success.
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals("good", tts.currentVoice.name)
    assertEquals(listOf("hello"), tts.spokenTextList)
    assertEquals(200, ReflectionHelpers.getField<Bundle>(bridge.speech.tts, "mParams").getInt("rate"))
    assertEquals(listOf("spoken:u2", "spoken:u1"), events("id"))
    assertEquals(listOf("spoken:false", "spoken:true"), events("ok"))
  }

  @Test
  fun aFailedEngineStartAnswersEveryQueuedSpeechAndTheNextSpeakStartsAnew() {
    bridge.speak(key, "u1", "one", "en", 1f)
    bridge.speak(key, "u2", "two", "en", 1f)
    idle()
    val failed = bridge.speech.tts
    // An init error answers each queued request in order, with reason tts.
    shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
    assertEquals(listOf("spoken:u1", "spoken:u2"), events("id"))
    assertEquals(listOf("spoken:tts", "spoken:tts"), events("reason"))

    ShadowTextToSpeech.addVoice(voice("plain", "en-US", Voice.QUALITY_NORMAL))
    bridge.speak(key, "u3", "three", "en", 1f)
    idle()
    // The next speak builds a new engine and shuts down the failed one.
    assertNotSame(failed, bridge.speech.tts)
    assertTrue(shadowOf(failed).isShutdown)
    shadowOf(bridge.speech.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals(listOf("three"), shadowOf(bridge.speech.tts).spokenTextList)
  }

  @Test
  fun aFailingActionReachesThePageAsAnError() {
    bridge.speak(key, "u1", "one", "en", 1f)
    idle()
    shadowOf(bridge.speech.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    ShadowTextToSpeech.addVoice(voice("plain", "en-US", Voice.QUALITY_NORMAL))
    // At init no voice was installed, so u1 ends with no_offline_voice; a null language still
    // returns ok but reaches the page as error reason other.
    assertEquals("ok", bridge.speak(key, "u2", "two", null, 1f))
    assertEquals(listOf("spoken:no_offline_voice", "error:other"), events("reason"))
  }

  @Test
  fun statusReportsRecognitionAndPackStateAndDownloadFetchesThePack() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    bridge.status(key, "s1", "en-US")
    idle()
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    bridge.status(key, "s2", "en-GB")
    idle()
    // The support answer for en-GB lists en-US as installed, and the pack is reported installed.
    // For fr-FR a pending fr gives downloading; when recognition is unavailable the pack is
    // unsupported.
    recognizer().triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en-US")).build())
    bridge.status(key, "s3", "fr-FR")
    idle()
    recognizer().triggerSupportResult(RecognitionSupport.Builder().setPendingOnDeviceLanguages(listOf("fr")).build())
    // The support answers arrive on another thread, so the test polls.
    awaitUntil { events().size >= 3 }
    assertEquals(listOf("status:unavailable", "status:available", "status:available"), events("recognition"))
    assertEquals(listOf("status:unsupported", "status:installed", "status:downloading"), events("pack"))

    bridge.download(key, "fr-FR")
    idle()
    // download sends a model download intent naming the language.
    assertEquals("fr-FR", recognizer().latestModelDownloadIntent!!.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
  }
}
