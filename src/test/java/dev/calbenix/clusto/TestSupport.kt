package dev.calbenix.clusto

import android.Manifest
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Launches MainActivity as Android would, notifications allowed, and returns it with its page bound. */
fun launch(): MainActivity {
  shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** A string as the app quotes it into a script. */
fun q(value: String): String = JSONObject.quote(value)

/** Runs what is queued on the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The last script the app evaluated in the page, after the main thread has run. */
fun MainActivity.lastJs(): String? = scripts().lastOrNull()

fun MainActivity.bridge() = shadowOf(webView).getJavascriptInterface("ClustoAndroid") as MainActivity.ClustoBridge

/** Waits, running the main thread, until work on another thread makes [done] true. */
fun awaitUntil(done: () -> Boolean) {
  repeat(200) {
    idle()
    if (done()) return
    Thread.sleep(25)
  }
  throw AssertionError("waited 5 s in vain")
}

/** Waits until the page's last script satisfies [done]. */
fun MainActivity.awaitJs(done: (String) -> Boolean) = awaitUntil { lastJs()?.let(done) == true }

/** Keeps every script evaluated in a WebView, in order; robolectric.properties installs it. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  val scripts = mutableListOf<String>()

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    scripts += script
    super.evaluateJavascript(script, callback)
  }
}

/** Every script the app evaluated in the page, after the main thread has run. */
fun MainActivity.scripts(): List<String> {
  idle()
  return Shadow.extract<RecordingWebView>(webView).scripts
}
