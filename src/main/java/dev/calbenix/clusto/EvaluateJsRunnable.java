/*
 * Evaluates a script in a WebView when run, so a caller on another thread can post it to the
 * view's own thread. Mode 4 is the one used: the result is not read.
 */
package dev.calbenix.clusto;

import android.webkit.WebView;

public final class EvaluateJsRunnable implements Runnable {
    public final int mode;
    public final WebView webView;
    public final String script;

    public EvaluateJsRunnable(WebView webView, String script, int i) {
        this.mode = i;
        this.webView = webView;
        this.script = script;
    }

    @Override
    public final void run() {
        this.webView.evaluateJavascript(this.script, null);
    }
}
