/*
 * Receives the result of an evaluateJavascript call and passes it to Rust.onEval together with the
 * view's label and the id this callback was created with.
 */
package dev.calbenix.clusto;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback {
    public final RustWebView view;
    public final int evalId;

    public EvalResultCallback(RustWebView rustWebView, int i) {
        this.view = rustWebView;
        this.evalId = i;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String result = (String) obj;
        RustWebView rustWebView = this.view;
        Rust.onEval(rustWebView.label, this.evalId, result);
    }
}
