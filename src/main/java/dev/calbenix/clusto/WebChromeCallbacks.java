/*
 * Serves two callback roles that share one owner slot: onActivityResult() expects a
 * RustWebChromeClient owner and onApplyWindowInsets() expects a MainActivity owner, so the owner
 * passed decides which method may be called. In onActivityResult(), mode 0 reduces a permission
 * map to one flag for the client's permission listener, and any other mode forwards an activity
 * result to its result listener.
 */
package dev.calbenix.clusto;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.util.Log;
import android.view.View;

import java.util.Map;

/**
 * Permission and activity-result callbacks for RustWebChromeClient, and the
 * window insets listener for MainActivity.
 */
public final class WebChromeCallbacks implements ActivityResultCallback<Object>, OnApplyWindowInsetsListener {
    public final int mode;
    public final Object owner;

    public WebChromeCallbacks(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onActivityResult(Object o) {
        RustWebChromeClient client = (RustWebChromeClient) this.owner;
        switch (this.mode) {
            case 0: {
                Map<?, ?> grants = (Map<?, ?>) o;
                // Without a registered listener the grant results are dropped.
                if (client.permissionListener != null) {
                    boolean allGranted = true;
                    for (Map.Entry<?, ?> entry : grants.entrySet()) {
                        // Any single denial makes the result false; an empty map leaves it true.
                        if (!(Boolean) entry.getValue()) {
                            allGranted = false;
                        }
                    }
                    client.permissionListener.onPermissionResult(allGranted);
                }
                return;
            }
            default: {
                ActivityResult activityResult = (ActivityResult) o;
                RustWebChromeClient.ActivityResultListener listener = client.activityResultListener;
                if (listener != null) {
                    listener.onActivityResult(activityResult);
                }
                return;
            }
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        MainActivity activity = (MainActivity) this.owner;
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

        // Keyboard height above the navigation bar, never negative.
        int keyboardPx = ime.bottom - navBars.bottom;
        if (keyboardPx < 0) {
            keyboardPx = 0;
        }
        // Pixel insets are divided by density to give dp values, e.g. a 630 px keyboard inset
        // above a 126 px navigation inset at density 2.625 gives (630 - 126) / 2.625 = 192.
        float density = activity.getResources().getDisplayMetrics().density;
        activity.keyboardInsetPx = keyboardPx / density;
        activity.safeAreaTop = statusBars.top / density;
        activity.safeAreaBottom = navBars.bottom / density;
        Log.d("ClustoInsets", "status=" + activity.safeAreaTop + " nav=" + activity.safeAreaBottom + " kb=" + activity.keyboardInsetPx);
        // All three fields are updated before the push, so the page receives them as one
        // consistent set.
        activity.pushInsetsToWeb();
        // The insets are returned as received, so views further down still get them.
        return insets;
    }
}
