/*
 * Polls a notification endpoint on a repeating inexact alarm and posts each new item as a system
 * notification. It also handles a delayed idle-sleep action. setEnabled stores the endpoint
 * settings in the clusto_bg_notify preferences and arms or cancels the alarm. The alarm broadcast
 * reaches onReceive, which runs pollNotifications on a worker thread under goAsync.
 * pollNotifications reads since_ms, seen_ids and posted_ids from those preferences, posts new
 * items through showNotification, then writes the updated state back, and clearPostedIds later
 * uses posted_ids to cancel what was shown.
 */
package dev.calbenix.clusto

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import channels.NotificationChannels
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import support.ChannelSupport

class ClustoBackgroundNotifyReceiver : BroadcastReceiver() {

  companion object {
    private const val ACTION_POLL = "dev.calbenix.clusto.action.BG_NOTIFY_POLL"
    private const val ACTION_IDLE_SLEEP = "dev.calbenix.clusto.action.IDLE_SLEEP"
    /**
     * Fifteen minutes: 15 * 60_000 = 900_000 ms, used both as the first delay and as the repeat
     * interval of the poll alarm.
     */
    private const val POLL_INTERVAL_MS = 15 * 60_000L
    /**
     * Applied separately to connecting and to reading, so each phase of one poll can take up to 10
     * s.
     */
    private const val POLL_TIMEOUT_MS = 10_000

    fun createPollIntent(context: Context): PendingIntent {
      val intent = Intent(context, ClustoBackgroundNotifyReceiver::class.java).apply {
        action = ACTION_POLL
      }
      // The same component, action and request code always resolve to the same PendingIntent, so
      // setEnabled and the boot path replace or cancel the alarm registered earlier instead of
      // adding a second one.
      return PendingIntent.getBroadcast(
        context,
        0x42474E54,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }

    fun createIdleSleepIntent(context: Context): PendingIntent {
      val intent = Intent(context, ClustoBackgroundNotifyReceiver::class.java).apply {
        action = ACTION_IDLE_SLEEP
      }
      // Its own action and request code keep it distinct from the poll PendingIntent.
      return PendingIntent.getBroadcast(
        context,
        0x49444C45,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }

    /**
     * Settings are written only when enabling; disabling keeps the previous url, token and query
     * and only clears the enabled flag, which pollNotifications and the boot path both check.
     */
    fun setEnabled(context: Context, enabled: Boolean, baseUrl: String, token: String, rulesQuery: String) {
      context.getSharedPreferences("clusto_bg_notify", Context.MODE_PRIVATE).edit().apply {
        putBoolean("enabled", enabled)
        if (enabled) {
          putString("base_url", baseUrl)
          putString("token", token)
          putString("rules_query", rulesQuery)
        }
        apply()
      }
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      if (enabled) {
        // The first poll fires about one interval from now and may wake the device; registering
        // again with the same PendingIntent replaces the previous schedule.
        alarmManager.setInexactRepeating(
          AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + POLL_INTERVAL_MS,
          POLL_INTERVAL_MS,
          createPollIntent(context)
        )
      } else {
        alarmManager.cancel(createPollIntent(context))
      }
    }

    fun clearPostedIds(context: Context) {
      val prefs = context.getSharedPreferences("clusto_bg_notify", Context.MODE_PRIVATE)
      val nm = androidx.core.app.NotificationManagerCompat.from(context)
      val postedCsv = prefs.getString("posted_ids", "").orEmpty()
      // Entries are comma-joined decimal hash codes; splitting an empty string yields one empty
      // segment, which the filter drops, and non-numeric entries are skipped by toIntOrNull.
      val ids = postedCsv.split(",").filter { it.isNotEmpty() }
      for (idStr in ids) {
        val androidId = idStr.toIntOrNull()
        if (androidId != null) {
          nm.cancel(androidId)
        }
      }
      // seen_ids is left in place, so items already shown are not posted again after clearing.
      prefs.edit().remove("posted_ids").apply()
    }

    /**
     * id.hashCode() is both the notification id and the PendingIntent request code, so posting the
     * same id again replaces the existing notification and its tap intent.
     */
    fun showNotification(context: Context, id: String, title: String, body: String, sessionId: String, channelId: String) {
      val launchIntent = context.packageManager
        .getLaunchIntentForPackage(context.packageName)
        ?.apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
          if (sessionId.isNotEmpty()) putExtra("clusto_notify_target", sessionId)
        }
      // If the package has no launch activity, pendingIntent is null and the notification is
      // posted without a tap action.
      val pendingIntent = launchIntent?.let {
        PendingIntent.getActivity(
          context, id.hashCode(), it,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      }
      var actualChannel = channelId
      if (Build.VERSION.SDK_INT >= 26) {
        val nmgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A missing requested channel falls back to clusto_background, creating the background
        // channel first when findBackgroundChannel finds none; below API 26 the channel id is used
        // as given.
        if (nmgr.getNotificationChannel(channelId) == null) {
          if (NotificationChannels.findBackgroundChannel(nmgr) == null) {
            ChannelSupport.prepare()
            val newCh = NotificationChannels.newBackgroundChannel()
            NotificationChannels.configureBackgroundChannel(newCh)
            nmgr.createNotificationChannel(newCh)
          }
          actualChannel = "clusto_background"
        }
      }
      val notification = NotificationCompat.Builder(context, actualChannel)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(pendingIntent)
        .build()
      // A SecurityException is swallowed so the poll loop goes on to the remaining items.
      try {
        androidx.core.app.NotificationManagerCompat.from(context).notify(id.hashCode(), notification)
      } catch (_: SecurityException) {
        // Notification permission is not granted.
      }
    }

    @JvmStatic
    fun pollNotifications(context: Context) {
      val prefs = context.getSharedPreferences("clusto_bg_notify", Context.MODE_PRIVATE)
      // Returns without any network call when disabled or when the url or token is empty.
      if (!prefs.getBoolean("enabled", false)) return

      val baseUrl = prefs.getString("base_url", "") ?: ""
      val token = prefs.getString("token", "") ?: ""
      if (baseUrl.isEmpty() || token.isEmpty()) return

      val since = prefs.getLong("since_ms", 0L)
      val rulesQuery = prefs.getString("rules_query", "") ?: ""
      // For example, base "base/", since 5 and query "a=1" give
      // "base/notifications?since_ms=5&a=1"; an empty query adds nothing after since_ms.
      val endpoint = baseUrl.trimEnd('/') + "/notifications?since_ms=$since" +
        if (rulesQuery.isEmpty()) "" else "&$rulesQuery"

      val connection = URL(endpoint).openConnection() as HttpURLConnection
      try {
        connection.connectTimeout = POLL_TIMEOUT_MS
        connection.readTimeout = POLL_TIMEOUT_MS
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Accept", "application/json")
        // A non-200 status leaves since_ms and both id sets untouched, so the next poll asks for
        // the same window again.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
          Log.w("ClustoBgNotify", "poll HTTP ${connection.responseCode}")
          return
        }
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val payload = JSONObject(body)
        // The server's now_ms becomes the next since_ms; without it the old value is kept.
        val latest = payload.optLong("now_ms", since)
        // A payload without an items array returns before saving, so since_ms does not advance.
        val items = payload.optJSONArray("items") ?: return

        val seenRaw = prefs.getString("seen_ids", "").orEmpty()
        val seen = seenRaw.split(",").filter { it.isNotEmpty() }.toMutableSet()

        val postedRaw = prefs.getString("posted_ids", "").orEmpty()
        val postedIds = postedRaw.split(",").filter { it.isNotEmpty() }.toMutableSet()

        for (index in 0 until items.length()) {
          val item = items.optJSONObject(index) ?: continue
          val id = item.optString("id")
          // Skips items with no id or an id already seen; because seen is updated before posting,
          // a duplicate id within one response is shown only once.
          if (id.isEmpty() || seen.contains(id)) continue
          seen.add(id)
          // Stores the same hash that showNotification uses as the Android id, which
          // clearPostedIds later parses and cancels.
          postedIds.add(id.hashCode().toString())

          val title = item.optString("title", "Clusto")
          val body = item.optString("body", "")
          val sessionId = item.optString("session_id", "")
          showNotification(context, id, title, body, sessionId, "clusto_background")
        }

        // State is saved only after every item is handled; an exception from the network or JSON
        // parsing skips this write. Sorting keeps the stored strings in a fixed order.
        prefs.edit()
          .putLong("since_ms", latest)
          .putString("seen_ids", seen.sorted().joinToString(","))
          .putString("posted_ids", postedIds.sorted().joinToString(","))
          .apply()
      } finally {
        // Runs on every exit path, including the early returns above.
        connection.disconnect()
      }
    }
  }

  override fun onReceive(context: Context, intent: Intent?) {
    when (intent?.action) {
      // Alarms are cleared when the device restarts, so the poll schedule is armed again here from
      // the stored enabled flag.
      Intent.ACTION_BOOT_COMPLETED -> {
        val enabled = context.getSharedPreferences("clusto_bg_notify", Context.MODE_PRIVATE)
          .getBoolean("enabled", false)
        if (enabled) {
          val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
          alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + POLL_INTERVAL_MS,
            POLL_INTERVAL_MS,
            createPollIntent(context)
          )
        }
      }
      ACTION_IDLE_SLEEP -> {
        // The script runs only when the activity instance and its web view exist; view.post queues
        // it on the view's thread.
        val view = MainActivity.instance?.webView
        if (view != null) {
          view.post {
            view.evaluateJavascript("if(typeof _clustoSleepTerminals==='function'){_clustoSleepTerminals();}", null)
          }
        }
        val appCtx = context.applicationContext
        // The services are stopped 10 s later whether or not a web view was found; the application
        // context is captured because the callback runs after onReceive has returned.
        Handler(Looper.getMainLooper()).postDelayed({
          ClustoKeepAliveService.stop(appCtx)
          appCtx.stopService(Intent(appCtx, ClustoKeepAliveService::class.java))
        }, 10_000L)
      }
      ACTION_POLL -> {
        // goAsync keeps the broadcast alive after onReceive returns so the network call can run
        // off the main thread; ClustoTaskRunnable logs a failed poll and finishes it either way.
        val pendingResult = goAsync()
        Thread(ClustoTaskRunnable(this, context, pendingResult)).start()
      }
    }
  }
}
