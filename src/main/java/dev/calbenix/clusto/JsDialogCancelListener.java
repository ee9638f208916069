/*
 * Answers a JavaScript dialog that is closed without pressing a button, such as with the back key:
 * every mode dismisses the dialog and cancels the JsResult, so such a dialog always resolves to a
 * negative answer for the page.
 */
package dev.calbenix.clusto;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final JsResult result;

    public JsDialogCancelListener(JsResult jsResult, int mode) {
        this.mode = mode;
        this.result = jsResult;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                dialogInterface.dismiss();
                this.result.cancel();
                return;
            case 1:
                dialogInterface.dismiss();
                this.result.cancel();
                return;
            default:
                dialogInterface.dismiss();
                this.result.cancel();
                return;
        }
    }
}
