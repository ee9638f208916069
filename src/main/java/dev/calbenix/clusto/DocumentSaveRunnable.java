/*
 * Bundles three actions picked by mode. Mode 0 records a pending save request on the activity and
 * opens the system create-document picker with a name and MIME type taken from the path. Mode 1
 * runs a staged-save function and reports "ok:" or "error: " back to the page through a guarded
 * JavaScript callback. Any other mode loads a URL with extra headers into a RustWebView.
 */
package dev.calbenix.clusto;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class DocumentSaveRunnable implements Runnable {
    /**
     * 0 opens the save picker, 1 reports a staged save, any other value loads a URL; the general
     * constructor lets the caller choose it, so target, value and extra must match that branch's
     * casts.
     */
    public final int mode;
    public final Object target;
    public final Object extra;
    public final String value;

    public DocumentSaveRunnable(Function0<?> function, MainActivity mainActivity, String requestId) {
        this.mode = 1;
        this.target = function;
        this.extra = mainActivity;
        this.value = requestId;
    }

    public DocumentSaveRunnable(Object target, String value, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity.ClustoBridge clustoBridge = (MainActivity.ClustoBridge) this.target;
                String requestId = this.value;
                String path = (String) this.extra;
                MainActivity mainActivity = clustoBridge.activity;
                // Set before the picker opens and set back to null below if it cannot be launched.
                mainActivity.pendingSaveRequestId = requestId;
                String name = new File(path).getName();
                // An empty path yields an empty name, which becomes "download" so the picker still
                // gets a title and a type.
                if (name.length() == 0) {
                    name = "download";
                }
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType(MainActivity.mimeTypeFor(name));
                intent.putExtra("android.intent.extra.TITLE", name);
                try {
                    mainActivity.startActivityForResult(intent, 9137);
                    return;
                } catch (Throwable th) {
                    Log.w("ClustoSave", "create-document picker failed", th);
                    mainActivity.pendingSaveRequestId = null;
                    // When the picker cannot start, the request is answered at once with an empty
                    // location.
                    mainActivity.notifySaveLocationPicked(requestId, "");
                    return;
                }
            }
            case 1: {
                Function0<?> function = (Function0<?>) this.target;
                MainActivity mainActivity = (MainActivity) this.extra;
                String requestId = this.value;
                String status;
                try {
                    // Success gives "ok:" with no space, failure "error: " with one, e.g. a result
                    // "a.txt" gives "ok:a.txt" and a message-less IOException gives "error:
                    // IOException".
                    status = "ok:" + ((String) function.invoke());
                } catch (Throwable e) {
                    String message = e.getMessage();
                    status = "error: ".concat(message == null ? e.getClass().getSimpleName() : message);
                }
                WebView webView = mainActivity.webView;
                // Without a WebView the status is not delivered.
                if (webView != null) {
                    // JSONObject.quote makes both values valid JS string literals, and the &&
                    // guard skips the call if the page has not defined the handler.
                    String script = "window.__clustoOnStagedSaveDone && window.__clustoOnStagedSaveDone(" + JSONObject.quote(requestId) + ", " + JSONObject.quote(status) + ");";
                    // Posted so the script is evaluated on the WebView's own thread.
                    webView.post(new EvaluateJsRunnable(webView, script, 4));
                }
                return;
            }
            default: {
                RustWebView rustWebView = (RustWebView) this.target;
                String url = this.value;
                Map<String, String> headers = (Map<String, String>) this.extra;
                rustWebView.loadUrl(url, headers);
                return;
            }
        }
    }
}
