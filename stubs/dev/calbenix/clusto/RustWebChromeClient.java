/*
 * Stand-in for the web framework's RustWebChromeClient, which is outside code and not served here:
 * a plain WebChromeClient holding the listeners that permission and activity results go to.
 */
package dev.calbenix.clusto;

import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;

public class RustWebChromeClient extends WebChromeClient {
    public PermissionListener permissionListener;
    public ActivityResultListener activityResultListener;

    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }
}
