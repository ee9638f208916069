/*
 * Bundles three kinds of deferred work behind one Runnable, chosen by the constructor used: each
 * constructor fixes a mode and fills two untyped slots, and run() switches on that mode and casts
 * the slots back to the types the constructor took. Mode 0 turns an APK file into a content URI
 * through the app's FileProvider and starts the package installer. Mode 1 polls background
 * notifications and always finishes the broadcast's pending result. Mode 2 runs a task and turns
 * any failure into a speech error event instead of letting it escape.
 */
package dev.calbenix.clusto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background tasks: opening a downloaded APK in the installer (mode 0),
 * polling background notifications (mode 1) and running a speech task
 * that reports failures to the speech bridge (mode 2).
 */
public final class ClustoTaskRunnable implements Runnable {
    /**
     * Selects the branch in run(); because only the constructors set it, target and argument
     * always hold the types that branch casts to.
     */
    public final int mode;
    public final Object target;
    public final Object argument;

    public ClustoTaskRunnable(Function0<?> task, ClustoSpeech.Bridge bridge) {
        this.mode = 2;
        this.target = task;
        this.argument = bridge;
    }

    public ClustoTaskRunnable(ClustoBackgroundNotifyReceiver receiver, Context context, BroadcastReceiver.PendingResult pendingResult) {
        this.mode = 1;
        this.target = context;
        this.argument = pendingResult;
    }

    public ClustoTaskRunnable(MainActivity.ClustoBridge bridge, File apkFile) {
        this.mode = 0;
        this.target = bridge;
        this.argument = apkFile;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity.ClustoBridge bridge = (MainActivity.ClustoBridge) this.target;
                File apkFile = (File) this.argument;
                Context activity = bridge.activity;
                // The authority is the package name plus ".fileprovider", so a provider with
                // exactly that authority must be declared or getUriForFile throws.
                Uri apkUri = FileProvider.getUriForFile(
                        activity,
                        activity.getPackageName() + ".fileprovider",
                        apkFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // Lets the installer read the file through the content URI without needing access
                // to the file itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            }
            case 1: {
                Context context = (Context) this.target;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.argument;
                try {
                    ClustoBackgroundNotifyReceiver.pollNotifications(context);
                } catch (Throwable e) {
                    String message = e.getMessage();
                    // Failures are only logged; with a null message the class name is used, e.g. a
                    // bare NullPointerException logs "poll failed: NullPointerException".
                    Log.w("ClustoBgNotify",
                            "poll failed: ".concat(message == null ? e.getClass().getSimpleName() : message));
                } finally {
                    // Runs on success and failure alike, so the broadcast is always finished.
                    pendingResult.finish();
                }
                return;
            }
            default: {
                Function0<?> task = (Function0<?>) this.target;
                ClustoSpeech speech = ((ClustoSpeech.Bridge) this.argument).speech;
                try {
                    task.invoke();
                } catch (Throwable e) {
                    JSONObject event;
                    try {
                        // Builds an error event with reason "other" and the exception message,
                        // falling back to the class name when the message is null.
                        JSONObject base = ClustoSpeech.event("error", null).put("reason", "other");
                        String message = e.getMessage();
                        event = base.put("message", message == null ? e.getClass().getSimpleName() : message);
                    } catch (JSONException jsonException) {
                        // The checked JSONException leaves run() unwrapped, since Runnable.run
                        // cannot declare it.
                        throw sneakyThrow(jsonException);
                    }
                    speech.sendEvent(event);
                }
                return;
            }
        }
    }

    // Rethrows a checked exception unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
