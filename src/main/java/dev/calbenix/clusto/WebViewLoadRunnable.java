/*
 * Loads a string into a RustWebView when run: mode 0 treats it as an HTML document passed to
 * loadData with no encoding, and any other mode treats it as a URL for loadUrl.
 */
package dev.calbenix.clusto;

public final class WebViewLoadRunnable implements Runnable {
    public final int mode;
    public final RustWebView view;
    public final String content;

    public WebViewLoadRunnable(RustWebView rustWebView, String content, int mode) {
        this.mode = mode;
        this.view = rustWebView;
        this.content = content;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.view.loadData(this.content, "text/html", null);
                return;
            default:
                this.view.loadUrl(this.content);
                return;
        }
    }
}
