/*
 * Checks how MainActivity is wired at launch: the WebView's type, the two JavaScript bridges bound
 * to it, the inset script pushed to the page, and delivery of a notification target from the
 * launch intent and from later intents. Both tests read what the page received through the
 * recorded scripts.
 */
package dev.calbenix.clusto

import android.content.Intent
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Status bars get top 63 and bottom sys; the IME and the navigation bar get only a bottom inset.
   */
  private fun insets(sys: Int, ime: Int, nav: Int) = WindowInsetsCompat.Builder()
    .setInsets(Type.statusBars(), Insets.of(0, 63, 0, sys))
    .setInsets(Type.ime(), Insets.of(0, 0, 0, ime))
    .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, nav))
    .build()

  @Test
  fun launchBindsBothBridgesAndPushesInsetsByTheNavImeSystemRule() {
    val activity = launch()
    val page = shadowOf(activity.webView)
    assertTrue(activity.webView is RustWebView)
    assertTrue(page.getJavascriptInterface("ClustoAndroid") is MainActivity.ClustoBridge)
    assertTrue(page.getJavascriptInterface("ClustoSpeech") is ClustoSpeech.Bridge)

    val content = activity.findViewById<View>(android.R.id.content)
    val density = activity.resources.displayMetrics.density
    // Nav bar, then IME, then system bars decide --sab.
    for ((given, bottom) in listOf(insets(20, 840, 126) to 126, insets(20, 840, 0) to 840, insets(20, 0, 0) to 20)) {
      ViewCompat.dispatchApplyWindowInsets(content, given)
      val js = activity.lastJs()!!
      assertTrue(js, js.contains("--sat', '${63 / density}px'"))
      // --sat and --sab are sent in CSS pixels, the raw inset divided by the display density.
      assertTrue(js, js.contains("--sab', '${bottom / density}px'"))
      // The keyboard inset stays in raw pixels, written as a float.
      assertTrue(js, js.contains("__clustoKeyboardInsetPx = ${given.getInsets(Type.ime()).bottom.toFloat()};"))
    }
  }

  @Test
  fun notificationTargetReachesThePageOnceOnColdStartAndOnNewIntent() {
    // The exact script expected for a target: it calls the page's opener if present, and otherwise
    // leaves the target pending for the page to pick up.
    fun opened(target: String) = "(() => {const t = ${q(target)};" +
      "if (window.__clustoOpenNotificationTarget) window.__clustoOpenNotificationTarget(t);" +
      "else window.__clustoPendingNotificationTarget = t;})();"
    val launchIntent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
      .putExtra("clusto_notify_target", "s1")
    val controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
    val activity = controller.get()
    assertEquals(listOf(opened("s1")), activity.scripts().filter { it.contains("const t") })
    // Once delivered, the extra is removed from the activity's intent.
    assertFalse(activity.intent.hasExtra("clusto_notify_target"))

    controller.newIntent(Intent().putExtra("clusto_notify_target", "s2"))
    // Delivered once: a resume finds nothing left to open, and an empty target is ignored.
    controller.pause().resume()
    controller.newIntent(Intent().putExtra("clusto_notify_target", ""))
    // Only s1 and s2 arrive; neither the resume nor the empty target adds a script.
    assertEquals(listOf(opened("s1"), opened("s2")), activity.scripts().filter { it.contains("const t") })
  }
}
