/*
 * Completes a JavaScript prompt with the text typed into its EditText when the confirming button
 * is pressed, dismissing the dialog first; input such as "  abc " reaches the page as "abc".
 */
package dev.calbenix.clusto;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult promptResult;

    public PromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) {
        this.input = editText;
        this.promptResult = jsPromptResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // Strips leading and trailing characters up to and including the space character.
        this.promptResult.confirm(this.input.getText().toString().trim());
    }
}
