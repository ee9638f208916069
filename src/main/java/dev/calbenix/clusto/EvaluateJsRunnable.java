/*
 * Evaluates a script in a WebView when run, so a caller on another thread can post it to the
 * view's own thread. Its callers pass mode 4, the one mode: evaluate without reading the result.
 */
package dev.calbenix.clusto;

import android.webkit.WebView;

public final class EvaluateJsRunnable implements Runnable {
    public final WebView webView;
    public final String script;

    public EvaluateJsRunnable(WebView webView, String script, int mode) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public final void run() {
        this.webView.evaluateJavascript(this.script, null);
    }
}
