/*
 * Checks WebView helper classes built directly: listeners that answer JavaScript dialogs, chrome
 * callbacks that pass on permission grants, activity results and window insets, and runnables that
 * load content into the page, log evaluation results, report staged saves and put the page or the
 * keep-alive service to sleep. Effects are read from the shadow WebView, the shadow log, the
 * recorded scripts and the started or stopped services.
 */
package dev.calbenix.clusto

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
  private val activity = launch()
  private val webView = activity.webView as RustWebView
  private val page = shadowOf(webView)

  /** Shows a dialog as the chrome client does and presses [button]; returns how the JsResult was answered. */
  private fun answer(mode: Int, button: Int): String {
    val result = JsResult {}
    val dialog = AlertDialog.Builder(activity).setMessage("Sure?")
      .setPositiveButton("OK", JsDialogClickListener(result, mode))
      .setOnCancelListener(JsDialogCancelListener(result, mode))
      .show()
    if (button == 0) dialog.cancel() else dialog.getButton(button).performClick()
    idle()
    assertFalse(dialog.isShowing)
    val cancelled = shadowOf(result).wasCancelled()
    return if (result.result && !cancelled) "confirm" else if (cancelled && !result.result) "cancel" else "none"
  }

  @Test
  fun dialogButtonsConfirmOrCancelByModeAndBackAlwaysCancels() {
    // The positive button confirms in modes 0 and 2 and cancels in modes 1 and 3; cancelling the
    // dialog cancels in modes 0 to 2.
    assertEquals(listOf("confirm", "cancel", "confirm", "cancel"), (0..3).map { answer(it, DialogInterface.BUTTON_POSITIVE) })
    assertEquals(listOf("cancel", "cancel", "cancel"), (0..2).map { answer(it, 0) })

    val prompt = JsPromptResult {}
    val input = EditText(activity).apply { setText("  abc ") }
    val dialog = AlertDialog.Builder(activity).setView(input)
      .setPositiveButton("OK", PromptConfirmListener(input, prompt)).show()
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    // The prompt's text is trimmed: "  abc " gives "abc".
    assertEquals("abc", prompt.stringResult)
    assertFalse(dialog.isShowing)
  }

  @Test
  fun chromeCallbacksReportGrantsResultsAndInsets() {
    val client = RustWebChromeClient()
    // With no permission listener set, the result is dropped without error.
    WebChromeCallbacks(0, client).onActivityResult(mapOf("camera" to true)) // no listener: dropped
    val granted = mutableListOf<Boolean>()
    client.permissionListener = RustWebChromeClient.PermissionListener { granted += it }
    WebChromeCallbacks(0, client).onActivityResult(mapOf("camera" to true, "mic" to true))
    WebChromeCallbacks(0, client).onActivityResult(mapOf("camera" to true, "mic" to false))
    // The grant is true only when every requested permission in the map is granted.
    assertEquals(listOf(true, false), granted)

    val results = mutableListOf<ActivityResult>()
    client.activityResultListener = RustWebChromeClient.ActivityResultListener { results += it }
    val result = ActivityResult(Activity.RESULT_OK, null)
    // Mode 1 hands the ActivityResult itself to the listener.
    WebChromeCallbacks(1, client).onActivityResult(result)
    assertSame(result, results.single())

    ViewCompat.setOnApplyWindowInsetsListener(webView, WebChromeCallbacks(0, activity))
    val insets = WindowInsetsCompat.Builder()
      .setInsets(Type.statusBars(), Insets.of(0, 63, 0, 0))
      .setInsets(Type.ime(), Insets.of(0, 0, 0, 630))
      .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, 126))
      .build()
    ViewCompat.dispatchApplyWindowInsets(webView, insets)
    val density = activity.resources.displayMetrics.density
    // The keyboard inset is the IME bottom less the nav bar, 630 - 126 = 504 px, divided by
    // density; --sab uses the nav bar's 126. The script then calls the viewport hook and scrolls
    // to the top.
    assertEquals("(() => {window.__clustoKeyboardInsetPx = ${504 / density};" +
      "document.documentElement.style.setProperty('--sat', '${63 / density}px');" +
      "document.documentElement.style.setProperty('--sab', '${126 / density}px');" +
      "window.__clustoApplyViewportHeight?.();window.scrollTo(0, 0);})();", activity.lastJs())
  }

  @Test
  fun helpersEvaluateLoadAndReportIntoTheWebView() {
    // The evaluation result is logged under the tag Rust with its id 7 and value.
    EvalResultCallback(webView, 7).onReceiveValue("2")
    assertEquals("onEval main 7 2", ShadowLog.getLogsForTag("Rust").single().msg)

    // Mode 0 loads the string as HTML data, mode 1 loads it as a URL, and DocumentSaveRunnable in
    // mode 2 loads a URL with extra headers.
    WebViewLoadRunnable(webView, "<p>hi</p>", 0).run()
    assertEquals("<p>hi</p>", page.lastLoadData.data)
    assertEquals("text/html", page.lastLoadData.mimeType)
    WebViewLoadRunnable(webView, "https://example.test/a", 1).run()
    assertEquals("https://example.test/a", page.lastLoadedUrl)
    DocumentSaveRunnable(webView, "https://example.test/b", mapOf("X-Key" to "v"), 2).run()
    assertEquals("https://example.test/b", page.lastLoadedUrl)
    assertEquals(mapOf("X-Key" to "v"), page.lastAdditionalHttpHeaders)

    // This form runs the given function and reports ok with the returned name, or error with the
    // exception's simple name, under the request id.
    DocumentSaveRunnable({ "a.txt" }, activity, "r1").run()
    assertEquals("window.__clustoOnStagedSaveDone && window.__clustoOnStagedSaveDone(\"r1\", \"ok:a.txt\");", activity.lastJs())
    DocumentSaveRunnable({ throw IOException() }, activity, "r2").run()
    assertEquals("window.__clustoOnStagedSaveDone && window.__clustoOnStagedSaveDone(\"r2\", \"error: IOException\");", activity.lastJs())

    // Mode 0 calls the page's sleep hook, and mode 1 stops the keep-alive service.
    SleepRunnable(0, webView).run()
    assertEquals("window.__clustoSleepNow && window.__clustoSleepNow();", activity.lastJs())
    SleepRunnable(1, activity).run()
    val stopped = shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService
    assertEquals(ClustoKeepAliveService::class.java.name, stopped.component!!.className)
  }
}
