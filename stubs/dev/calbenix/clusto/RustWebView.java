/*
 * Stand-in for the web framework's RustWebView, which is outside code and not served here: a plain
 * WebView carrying the window label that eval results are reported under.
 */
package dev.calbenix.clusto;

import android.content.Context;
import android.webkit.WebView;

public class RustWebView extends WebView {
    public final String label;

    public RustWebView(Context context, String label) {
        super(context);
        this.label = label;
    }
}
