/*
 * Answers a pending JavaScript dialog when one of its buttons is pressed: the dialog is dismissed
 * first, then modes 0 and 2 confirm the JsResult while mode 1 and any other mode cancel it. The
 * page's script stays blocked until its JsResult is answered.
 */
package dev.calbenix.clusto;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final JsResult result;

    public JsDialogClickListener(JsResult jsResult, int mode) {
        this.mode = mode;
        this.result = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                dialogInterface.dismiss();
                this.result.confirm();
                return;
            case 1:
                dialogInterface.dismiss();
                this.result.cancel();
                return;
            case 2:
                dialogInterface.dismiss();
                this.result.confirm();
                return;
            default:
                dialogInterface.dismiss();
                this.result.cancel();
                return;
        }
    }
}
