/*
 * Hosts the app's web page and connects it to Android. Window insets are turned into CSS variables
 * on the page, and notification taps become page navigation. A JavaScript bridge lets the page
 * save files, install APKs, start or stop the keep-alive service, post notifications and arm an
 * idle-sleep alarm. A picker save goes in order: pickSaveLocation opens the picker,
 * onActivityResult records the chosen URI in pickedUris and reports it, then saveToUri consumes
 * that URI and copies the file on the single file worker. runSave reports the outcome to the page.
 * Every push to the page needs webView, which stays null until t() runs; until then inset values
 * and notification targets are held in fields.
 */
package dev.calbenix.clusto

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Android entry point for the Clusto client.
 */
class MainActivity : TauriActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published in the companion so code without an activity reference can reach the live one;
        // onDestroy clears it only while it still points at this instance.
        instance = this

        // Capture the notification tap that cold-started the activity;
        // intent may be null for an icon launch.
        intent?.getStringExtra("clusto_notify_target")?.let { target ->
            intent.removeExtra("clusto_notify_target")
            // The extra is removed before use, so a later read of the same intent cannot open the
            // target a second time; an empty target is ignored.
            if (target.isNotEmpty()) pendingNotificationTarget = target
        }

        // Draw edge-to-edge; the insets are handed to the page below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The window does not resize for the keyboard; the IME inset is
        // tracked by the inset listener and pushed to the page instead.
        window.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
        )

        // Mirror the live IME and system-bar insets into the page's CSS vars.
        val root = findViewById<android.view.View>(android.R.id.content)
        // Runs on every inset change, including each frame of keyboard movement, and pushes fresh
        // values to the page each time.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Density converts physical pixels to CSS pixels; for example, a 63 px status bar at
            // density 2.625 gives --sat 24.
            val density = resources.displayMetrics.density

            // --sat / --sab: top and bottom safe areas in CSS px;
            // __clustoKeyboardInsetPx: current IME inset in physical pixels.
            keyboardInsetPx = ime.bottom.toFloat()
            safeAreaTop = sysBars.top / density
            // The navigation bar wins, then the IME, then the system bars. For example, at density
            // 2.625 a 126 px nav bar gives 48; with no nav bar inset and an 840 px keyboard it
            // gives 320.
            safeAreaBottom = when {
                navBar.bottom > 0 -> navBar.bottom.toFloat()
                ime.bottom > 0 -> ime.bottom.toFloat()
                else -> sysBars.bottom.toFloat()
            } / density

            pushInsetsToWeb()
            // Returned unconsumed, so child views, including the WebView, still receive the same
            // insets.
            insets
        }
        // Ask for a first inset pass so the listener runs.
        ViewCompat.requestApplyInsets(root)

        // POST_NOTIFICATIONS is a runtime permission from API 33 onward.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val granted = ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            // A declined prompt is not retried here, and its result has no effect:
            // onRequestPermissionsResult handles only ClustoSpeech.PERMISSION_CODE.
            if (!granted) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_POST_NOTIFICATIONS,
                )
            }
        }
    }

    /** Result of the ACTION_CREATE_DOCUMENT save picker. The picked URI
     *  (empty when cancelled) is remembered for [ClustoBridge.saveToUri]
     *  and handed back to the page for the pending request id. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 9137 is the request code that pickSaveLocation passes to startActivityForResult; results
        // with any other code go to the superclass.
        if (requestCode == 9137) {
            val requestId = pendingSaveRequestId
            // Cleared before use, so a second result arriving for the same request finds no id and
            // is neither stored nor reported.
            pendingSaveRequestId = null
            // A cancel, a non-OK result and a missing data URI all become an empty string, which
            // the page receives as "no location".
            val picked = if (resultCode == Activity.RESULT_OK) data?.data?.toString() ?: "" else ""
            // Without a pending request id the URI is not recorded, so saveToUri will refuse it.
            if (requestId != null) {
                if (picked.isNotEmpty()) {
                    // Locked because saveToUri removes entries on a JavaScript bridge thread while
                    // this runs on the main thread.
                    synchronized(pickedUris) {
                        pickedUris.add(picked)
                    }
                }
                notifySaveLocationPicked(requestId, picked)
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // A newer activity may already have replaced this one in the companion; the identity check
        // leaves that newer one in place.
        if (instance === this) instance = null
        // Release the speech engine so no recognizer, TTS or worker thread
        // outlives the activity.
        speech?.let { s ->
            s.activeListen = null
            // Each engine is set to null after it is released, so the fields never keep a
            // destroyed recognizer or shut-down TTS, and ttsReady goes false along with it.
            s.recognizer?.destroy()
            s.recognizer = null
            s.tts?.shutdown()
            s.tts = null
            s.ttsReady = false
            s.executor.shutdown()
        }
        // With speech null, a late permission result reaching onRequestPermissionsResult returns
        // without acting.
        speech = null
        // Saves already queued still finish; the file worker's thread then ends.
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Handle a notification tap while the activity is already in memory.
     * Without `onNewIntent`, the `getIntent()` extra is stale and the
     * pendingNotificationTarget never gets set.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this tap's intent instead of the launch
        // intent.
        setIntent(intent)
        intent.getStringExtra("clusto_notify_target")?.let { target ->
            intent.removeExtra("clusto_notify_target")
            if (target.isNotEmpty()) pendingNotificationTarget = target
        }
        // If the WebView is not bound yet, the target stays pending until t() or onResume.
        deliverPendingNotification()
    }

    /** Finish a speech start that waited for the RECORD_AUDIO prompt: on
     *  grant the same start is re-issued, on deny the page gets an
     *  "error" (reason "permission") followed by "end". */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the microphone request is handled; other results, such as the notification prompt
        // from onCreate, stop here.
        if (requestCode != ClustoSpeech.PERMISSION_CODE) return
        val s = speech ?: return
        // An empty result array, as when the prompt is dismissed, counts as a denial.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        val pending = s.pendingListen ?: return
        val id = pending.id
        // Cleared before acting, so the same waiting start is never issued twice.
        s.pendingListen = null
        if (granted) {
            // Grant path re-runs the original start; the id is only needed for the deny events
            // below.
            s.startListen(pending)
            return
        }
        s.sendEvent(ClustoSpeech.event("error", id).put("reason", "permission"))
        s.sendEvent(ClustoSpeech.event("end", id))
    }

    /** Drop any armed idle-sleep alarm now that the activity is active
     *  again, and flush a pending notification tap. */
    override fun onResume() {
        super.onResume()
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .cancel(ClustoBackgroundNotifyReceiver.createIdleSleepIntent(this))
        // Catches a tap that onNewIntent could not deliver because no WebView existed yet.
        deliverPendingNotification()
    }

    /** Called with the app's WebView once it exists: configures it,
     *  installs the JS bridges and pushes the current state. */
    override fun t(webView: RustWebView) {
        // Stored first because pushInsetsToWeb and deliverPendingNotification below return early
        // without it.
        this.webView = webView
        webView.apply {
            overScrollMode = android.view.View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            // Replaces any scroll listener already on the view with one that ignores every scroll
            // change.
            setOnScrollChangeListener { _, _, _, _, _ -> /* no-op */ }

            // JS↔native bridge, reached from the page as `window.ClustoAndroid`.
            addJavascriptInterface(ClustoBridge(this@MainActivity), BRIDGE_NAME)

            // Speech handler, created on first bind and reused afterwards.
            val s = speech ?: ClustoSpeech(this@MainActivity).also { speech = it }
            // One speech handler per activity: a repeat bind wraps the same handler in a new
            // Bridge rather than creating another.
            addJavascriptInterface(ClustoSpeech.Bridge(s), "ClustoSpeech")
        }
        // Sends inset values that were computed before the WebView existed.
        pushInsetsToWeb()
        // A tap may have arrived before the WebView existed; drain it now.
        deliverPendingNotification()
    }

    /** Hand the save-picker result for [requestId] to the page. */
    fun notifySaveLocationPicked(requestId: String, uri: String) {
        val webView = this.webView ?: return
        // JSONObject.quote makes each value a JSON string literal, so quotes or backslashes in the
        // id or URI stay inside the string. The && guard skips the call when the page has no
        // handler, and the result is then not retried.
        val js = "window.__clustoOnSaveLocationPicked && window.__clustoOnSaveLocationPicked(" +
            JSONObject.quote(requestId) + ", " + JSONObject.quote(uri) + ");"
        // post runs the script on the WebView's thread whichever thread calls this.
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }

    /** Deliver `pendingNotificationTarget` to the WebView and clear it.
     *  No-op if there's no pending target or no WebView yet; called
     *  from t(), onNewIntent and onResume. */
    fun deliverPendingNotification() {
        // A target and a WebView are both required; if either is missing the target stays stored
        // for a later call.
        val target = pendingNotificationTarget ?: return
        val webView = this.webView ?: return
        // Cleared before posting, so another of the three callers cannot deliver the same target
        // again.
        pendingNotificationTarget = null
        // The quoted target is placed as a string literal in the script; the page either opens it
        // now or parks it on window.__clustoPendingNotificationTarget.
        val encoded = JSONObject.quote(target)
        // Open the target right away if the page is ready, otherwise park
        // it on window for the page to pick up.
        val js = "(() => {const t = $encoded;" +
            "if (window.__clustoOpenNotificationTarget) window.__clustoOpenNotificationTarget(t);" +
            "else window.__clustoPendingNotificationTarget = t;})();"
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }

    /** Current keyboard height in physical pixels. */
    @JvmField
    var keyboardInsetPx: Float = 0f
    /**
     * Top safe area in CSS px, taken from the system-bar top inset.
     */
    @JvmField
    var safeAreaTop: Float = 0f
    /**
     * Bottom safe area in CSS px, chosen by the nav bar, IME, system bar precedence in the inset
     * listener.
     */
    @JvmField
    var safeAreaBottom: Float = 0f

    /** Push current sab/sat/keyboard-inset into the WebView as CSS vars.
     *  No-op until the WebView is attached. */
    fun pushInsetsToWeb() {
        val webView = this.webView ?: return
        // The floats are inserted with Kotlin's toString, so 24 becomes '24.0px'. The keyboard
        // inset stays in physical px while --sat and --sab are CSS px. The optional call is
        // skipped when the page has not defined it, and scrollTo(0, 0) resets the page scroll on
        // every push.
        val js = "(() => {window.__clustoKeyboardInsetPx = $keyboardInsetPx;" +
            "document.documentElement.style.setProperty('--sat', '${safeAreaTop}px');" +
            "document.documentElement.style.setProperty('--sab', '${safeAreaBottom}px');" +
            "window.__clustoApplyViewportHeight?.();window.scrollTo(0, 0);})();"
        // Evaluate on the WebView's thread.
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }

    /** JS → native bridge. Every call returns "ok" on success or
     *  "error: <msg>" on failure so the page sees failures synchronously. */
    class ClustoBridge(@JvmField val activity: MainActivity) {
        /** Hand a staged APK from the cache dir to the installer. */
        @android.webkit.JavascriptInterface
        fun installApk(path: String): String {
            return try {
                // Throws unless path names a regular file directly in the cache dir; the exception
                // message becomes the returned error.
                val file = resolveStagedFile(activity.cacheDir, path)
                // Only the name's suffix is checked, ignoring case: "update.APK" passes,
                // "update.apk.tmp" does not.
                require(file.name.endsWith(".apk", ignoreCase = true)) {
                    "not an APK: $path"
                }
                // The installer starts on the main thread; "ok" only means it was queued, and
                // failures inside install do not reach this return value.
                activity.runOnUiThread(ClustoTaskRunnable(this, file))
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /**
         * Open the system ACTION_CREATE_DOCUMENT picker for [filename]. The
         * picked URI comes back through `__clustoOnSaveLocationPicked`.
         *
         * @return "ok" if the picker was scheduled, "error: <msg>"
         *         otherwise.
         */
        @android.webkit.JavascriptInterface
        fun pickSaveLocation(requestId: String, filename: String): String {
            return try {
                // DocumentSaveRunnable mode 0 records the request id and opens the picker on the
                // main thread, where onActivityResult reads that id; a picker that cannot start is
                // answered with an empty location.
                activity.runOnUiThread(DocumentSaveRunnable(this, requestId, filename, 0))
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /**
         * Copy the staged file at [path] into Downloads on the file worker,
         * then delete the staged copy. Returns "ok" or "error: msg".
         */
        @android.webkit.JavascriptInterface
        fun saveToDownloads(requestId: String, path: String, filename: String): String {
            return try {
                // Resolved on the bridge thread, so a bad path is reported in the return value
                // rather than through __clustoOnSaveResult.
                val staged = resolveStagedFile(activity.cacheDir, path)
                // File(...).name keeps only the last path segment, so "../x/report.pdf" becomes
                // "report.pdf"; an empty result falls back to the staged file's name.
                val displayName = File(filename).name.ifEmpty { staged.name }
                // Everything in this block runs on the file worker; runSave sends its returned
                // path or its exception to the page.
                runSave(requestId) {
                    var savedName = displayName
                    // API 29 and later write through MediaStore; older versions write straight
                    // into the public Downloads directory.
                    if (Build.VERSION.SDK_INT >= 29) {
                        // The MediaStore entry stays pending until the bytes are in.
                        val values = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, savedName)
                            put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeFor(savedName))
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                        val resolver = activity.contentResolver
                        // A null URI from insert becomes an exception, which is reported to the
                        // page as a failed save.
                        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            ?: throw IllegalStateException("MediaStore insert failed")
                        try {
                            val out = resolver.openOutputStream(uri)
                                ?: throw IllegalStateException("cannot open MediaStore output stream")
                            out.use { output ->
                                FileInputStream(staged).use { input -> input.copyTo(output) }
                            }
                            // The same ContentValues are reused holding only IS_PENDING 0, which
                            // publishes the finished entry.
                            values.clear()
                            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                            resolver.update(uri, values, null, null)
                        } catch (e: Throwable) {
                            // Drop the half-written entry.
                            resolver.delete(uri, null, null)
                            throw e
                        }
                        // The staged copy is removed only after the entry is published; on any
                        // failure it stays in the cache. The returned value has the form
                        // "Download/report (1).pdf".
                        staged.delete()
                        // Report the name MediaStore actually stored.
                        resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                            ?.use { cursor ->
                                if (cursor.moveToFirst()) savedName = cursor.getString(0)
                            }
                        "${Environment.DIRECTORY_DOWNLOADS}/$savedName"
                    } else {
                        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        // mkdirs is tried only when the directory is missing; if it fails, that
                        // failure becomes the save error.
                        if (!downloads.exists() && !downloads.mkdirs()) {
                            throw IllegalStateException("cannot create " + downloads.absolutePath)
                        }
                        // Use "name (n).ext" for the first free slot.
                        val dot = savedName.lastIndexOf('.')
                        // With dot > 0, a name starting with a dot stays whole: ".env" has no
                        // extension, so a clash becomes ".env (1)". A clash on "report.pdf" tries
                        // "report (1).pdf", then "report (2).pdf", and so on.
                        val base = if (dot > 0) savedName.substring(0, dot) else savedName
                        val ext = if (dot > 0) savedName.substring(dot) else ""
                        var target = File(downloads, savedName)
                        var n = 1
                        // Numbering starts from 1 on every save and stops at the first name not
                        // already present.
                        while (target.exists()) {
                            target = File(downloads, "$base ($n)$ext")
                            n++
                        }
                        FileInputStream(staged).use { input ->
                            FileOutputStream(target).use { output -> input.copyTo(output) }
                        }
                        staged.delete()
                        // The page receives this absolute path as the saved location.
                        target.absolutePath
                    }
                }
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /** Copy the staged file at [path] into the document [uri] picked in
         *  the save dialog, then delete the staged copy. */
        @android.webkit.JavascriptInterface
        fun saveToUri(requestId: String, path: String, uri: String): String {
            return try {
                // Resolved before the URI is consumed, so a bad staged path leaves the picked URI
                // available for another attempt.
                val staged = resolveStagedFile(activity.cacheDir, path)
                // Only a URI straight from the SAF picker (delivered via
                // onActivityResult) is accepted — this rejects any
                // renderer-supplied `content://` URI.
                val picked = synchronized(activity.pickedUris) {
                    // remove returns true only if the URI was present, and it consumes the URI, so
                    // each pick allows one save; a copy that fails later has still used it up.
                    activity.pickedUris.remove(uri)
                }
                require(picked) {
                    "destination was not picked in the save dialog"
                }
                runSave(requestId) {
                    val destination = Uri.parse(uri)
                    val resolver = activity.contentResolver
                    // A null stream becomes an exception, which is reported through
                    // __clustoOnSaveResult as a failure.
                    val out = resolver.openOutputStream(destination)
                        ?: throw IllegalStateException("cannot open output stream for $destination")
                    out.use { output ->
                        FileInputStream(staged).use { input -> input.copyTo(output) }
                    }
                    staged.delete()
                    // The fallback name is the URI's last path segment, or "file" if there is
                    // none; it is replaced by DISPLAY_NAME when the provider returns a row.
                    var name = destination.lastPathSegment ?: "file"
                    resolver.query(destination, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                        ?.use { cursor ->
                            if (cursor.moveToFirst()) name = cursor.getString(0)
                        }
                    name
                }
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /** Run [work] on the file worker and hand its outcome for
         *  [requestId] to the page. */
        private fun runSave(requestId: String, work: () -> String) {
            // The single-thread executor runs saves one at a time in call order, off both the main
            // thread and the bridge thread.
            activity.executor.execute {
                val id = JSONObject.quote(requestId)
                // Any exception from work becomes a false result carrying its message, or the
                // class name when the message is null.
                val js = try {
                    val saved = work()
                    "window.__clustoOnSaveResult && window.__clustoOnSaveResult($id, true, " +
                        JSONObject.quote(saved) + ");"
                } catch (e: Throwable) {
                    val message = e.message ?: e.javaClass.simpleName
                    "window.__clustoOnSaveResult && window.__clustoOnSaveResult($id, false, " +
                        JSONObject.quote(message) + ");"
                }
                // If the WebView has gone, the finished result is dropped without reaching the
                // page.
                val webView = activity.webView ?: return@execute
                webView.post {
                    webView.evaluateJavascript(js, null)
                }
            }
        }

        /** Start the keep-alive service (as a foreground service on API 26+). */
        @android.webkit.JavascriptInterface
        fun startKeepAlive(): String {
            return try {
                val intent = Intent(activity, ClustoKeepAliveService::class.java)
                // API 26 and later use startForegroundService; earlier versions use a plain
                // startService.
                if (Build.VERSION.SDK_INT >= 26) {
                    activity.startForegroundService(intent)
                } else {
                    activity.startService(intent)
                }
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /**
         * Stops the keep-alive service; the only error reported is an exception thrown by
         * stopService itself.
         */
        @android.webkit.JavascriptInterface
        fun stopKeepAlive(): String {
            return try {
                activity.stopService(Intent(activity, ClustoKeepAliveService::class.java))
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /** Enable or disable background notifications together with the
         *  server settings they use. */
        @android.webkit.JavascriptInterface
        fun setBackgroundNotify(enabled: Boolean, baseUrl: String, token: String, query: String): String {
            return try {
                // All state changes happen in ClustoBackgroundNotifyReceiver; this call only
                // passes the arguments on and maps exceptions to the error string.
                ClustoBackgroundNotifyReceiver.setEnabled(activity, enabled, baseUrl, token, query)
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /** Advance the stored background-notify cursor to [nowMs]; it never
         *  moves backwards. */
        @android.webkit.JavascriptInterface
        fun setBackgroundNotifyCursor(nowMs: String): String {
            // Parsed before the try, so "abc" returns "error: not a timestamp" without touching
            // the preferences.
            val ms = nowMs.toLongOrNull() ?: return "error: not a timestamp"
            return try {
                val prefs = activity.getSharedPreferences("clusto_bg_notify", Context.MODE_PRIVATE)
                // A missing key reads as 0, so only positive values are ever stored; with 500
                // stored, "400" returns "ok" but leaves 500.
                if (ms > prefs.getLong("since_ms", 0L)) {
                    prefs.edit().putLong("since_ms", ms).apply()
                }
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /** Post one notification for the page. */
        @android.webkit.JavascriptInterface
        fun showNotification(id: String, title: String, body: String, target: String, channelId: String): String {
            return try {
                // Posting is left to ClustoBackgroundNotifyReceiver; target is passed along with
                // the title and body.
                ClustoBackgroundNotifyReceiver.showNotification(activity, id, title, body, target, channelId)
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /** Arm the idle-sleep alarm to fire after `minutes` minutes (at
         *  least one). Any activity resume cancels it. */
        @android.webkit.JavascriptInterface
        fun armIdleSleep(minutes: String): String {
            // A non-numeric argument is echoed back, for example "error: not a number: abc".
            val mins = minutes.toLongOrNull() ?: return "error: not a number: $minutes"
            return try {
                val alarms = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // ELAPSED_REALTIME counts from boot including deep sleep but does not wake the
                // device, and set lets the system defer delivery. For example, "15" gives 15 ×
                // 60000 = 900000 ms from now, while "0" or "-5" is raised to one minute.
                alarms.set(
                    AlarmManager.ELAPSED_REALTIME,
                    mins.coerceAtLeast(1L) * 60000L + SystemClock.elapsedRealtime(),
                    ClustoBackgroundNotifyReceiver.createIdleSleepIntent(activity),
                )
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /** Disarm a pending idle-sleep alarm. Safe to call when nothing is
         *  armed. */
        @android.webkit.JavascriptInterface
        fun cancelIdleSleep(): String {
            return try {
                val alarms = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Uses the same helper as armIdleSleep and onResume to build the PendingIntent to
                // cancel.
                alarms.cancel(ClustoBackgroundNotifyReceiver.createIdleSleepIntent(activity))
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /** Drop the native notify dedupe set. */
        @android.webkit.JavascriptInterface
        fun clearBackgroundNotifications(): String {
            return try {
                // Clearing is left to ClustoBackgroundNotifyReceiver.clearPostedIds; this call
                // only maps its exceptions to the error string.
                ClustoBackgroundNotifyReceiver.clearPostedIds(activity)
                "ok"
            } catch (e: Throwable) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /**
     * Shared state and helpers used both by the bridge and by code that has no activity reference.
     */
    companion object {
        /** Most recent MainActivity instance. Cleared in onDestroy. */
        @Volatile
        var instance: MainActivity? = null

        /** The page reaches the bridge via `window.ClustoAndroid`. */
        private const val BRIDGE_NAME = "ClustoAndroid"

        /**
         * Map a file name's extension to its MIME type. Unknown or missing
         * extensions fall back to `application/octet-stream`.
         */
        @JvmStatic
        fun mimeTypeFor(filename: String): String {
            // Only the text after the last dot counts: "archive.tar.gz" looks up "gz", "a.PDF"
            // looks up "pdf", and "README" or "file." have an empty extension.
            val ext = filename.substringAfterLast('.', "")
            if (ext.isEmpty()) return "application/octet-stream"
            return android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext.lowercase())
                ?: "application/octet-stream"
        }

        /**
         * Resolve [path], a file path handed across the JS bridge, to a
         * regular file directly inside [cacheDir].
         *
         * The parent directory of the absolute path is canonicalised and
         * compared with the canonical [cacheDir], so `..` and symlinked
         * directories cannot escape it, and the resulting file must itself
         * already be canonical, so it cannot be a symlink.
         *
         * @throws IllegalArgumentException if the path is not a direct
         *   child of [cacheDir] or is a symlink.
         * @throws java.io.FileNotFoundException if it is not a regular file.
         * @throws java.io.IOException if [File.getCanonicalFile] cannot
         *   resolve the path.
         */
        @Throws(IOException::class)
        fun resolveStagedFile(cacheDir: File, path: String): File {
            // A relative path resolves against the process working directory, so in practice only
            // absolute paths inside the cache dir pass.
            val absolute = File(path).absoluteFile
            // For example, "<cache>/sub/../a.apk" has parent "<cache>/sub/..", which canonicalises
            // to "<cache>" and passes this check.
            val parent = absolute.parentFile?.canonicalFile
            if (parent == null || parent != cacheDir.canonicalFile) {
                throw IllegalArgumentException("not a staged download: $path")
            }
            // Rebuilt on the canonical parent, so comparing it with its own canonical form below
            // detects a symlink in the final name.
            val file = File(parent, absolute.name)
            require(file.canonicalFile == file) {
                "not a staged download: $path"
            }
            // isFile rejects both directories and paths that do not exist.
            if (!file.isFile) {
                throw FileNotFoundException("file not found at $path")
            }
            return file
        }

        /**
         * Request code for the POST_NOTIFICATIONS prompt made in onCreate.
         */
        private const val REQ_POST_NOTIFICATIONS = 1001
    }

    /** The app's WebView, captured in `t`. */
    @JvmField
    var webView: WebView? = null

    /** Request id of the open ACTION_CREATE_DOCUMENT picker, so the
     *  activity-result handler can route the picked URI back to it. */
    @JvmField
    var pendingSaveRequestId: String? = null

    /** User-picked SAF URIs. [ClustoBridge.saveToUri] honours only a URI
     *  in this set (and consumes it), so a renderer-injected `content://`
     *  URI is rejected. Populated from the save-picker result. */
    private val pickedUris = HashSet<String>()

    /** Single worker for off-main-thread file copies. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Deeplink target from a notification tap, held until the WebView
     *  can take it. */
    private var pendingNotificationTarget: String? = null

    /** Speech handler, created on the first WebView bind and released in
     *  onDestroy. */
    private var speech: ClustoSpeech? = null
}
