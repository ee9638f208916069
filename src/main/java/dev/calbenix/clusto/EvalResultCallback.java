/*
 * Receives the result of an evaluateJavascript call and passes it to Rust.onEval together with the
 * view's label and the id this callback was created with.
 */
package dev.calbenix.clusto;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback<String> {
    public final RustWebView view;
    public final int evalId;

    public EvalResultCallback(RustWebView rustWebView, int evalId) {
        this.view = rustWebView;
        this.evalId = evalId;
    }

    @Override
    public final void onReceiveValue(String result) {
        Rust.onEval(this.view.label, this.evalId, result);
    }
}
