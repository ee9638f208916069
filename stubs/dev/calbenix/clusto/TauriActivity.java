/*
 * Stand-in for the web framework's TauriActivity, which is outside code and not served here. It
 * starts the page: on create it makes the app's RustWebView, shows it as the content view and
 * hands it to t(), which the app overrides.
 */
package dev.calbenix.clusto;

import android.app.Activity;
import android.os.Bundle;

public class TauriActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebView webView = new RustWebView(this, "main");
        setContentView(webView);
        t(webView);
    }

    /** Receives the WebView once it exists. */
    public void t(RustWebView webView) {
    }
}
