/*
 * Performs one of two sleep actions chosen by mode: mode 0 asks the page to sleep by calling
 * window.__clustoSleepNow only if the page defines it, and any other mode uses the target as a
 * Context to stop ClustoKeepAliveService.
 */
package dev.calbenix.clusto;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

public final class SleepRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public SleepRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((WebView) this.target).evaluateJavascript("window.__clustoSleepNow && window.__clustoSleepNow();", null);
                return;
            default:
                Context context = (Context) this.target;
                context.stopService(new Intent(context, ClustoKeepAliveService.class));
                return;
        }
    }
}
