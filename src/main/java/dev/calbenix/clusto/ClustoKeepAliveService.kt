/*
 * Runs a foreground service whose ongoing notification keeps the app's sessions connected and
 * offers a Disconnect action. Each start makes sure the keep-alive channel exists on API 26+, then
 * builds the notification with a launch intent and a stop intent that targets this same service.
 * It then enters the foreground through ForegroundStarter on API 34+ or startForeground below
 * that. A later start carrying STOP_ACTION removes the notification and stops the service.
 */
package dev.calbenix.clusto

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import channels.NotificationChannels
import foreground.ForegroundStarter
import support.ChannelSupport

class ClustoKeepAliveService : Service() {

  companion object {
    private const val STOP_ACTION = "dev.calbenix.clusto.action.STOP_KEEPALIVE"
    /**
     * A fixed id, so repeated starts below API 34 update one notification rather than adding more.
     */
    private const val NOTIFICATION_ID = 0x434C5354
    private const val REQUEST_CODE = 0

    fun stop(context: Context) {
      context.stopService(Intent(context, ClustoKeepAliveService::class.java))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Checked before any setup so that a Disconnect tap does not post the notification again
    // before stopping.
    if (intent?.action == STOP_ACTION) {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }

    if (Build.VERSION.SDK_INT >= 26) {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (NotificationChannels.findKeepAliveChannel(manager) == null) {
        ChannelSupport.prepare()
        val keepAliveChannel = NotificationChannels.newKeepAliveChannel().also {
          NotificationChannels.setupKeepAliveChannel(it)
          NotificationChannels.configureKeepAliveChannel(it)
        }
        manager.createNotificationChannel(keepAliveChannel)
      }
    }

    val launchIntent = packageManager
      .getLaunchIntentForPackage(packageName)
    val contentIntent = launchIntent?.let {
      PendingIntent.getActivity(
        this, REQUEST_CODE, it,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }
    val stopIntent = Intent(this, ClustoKeepAliveService::class.java).apply { action = STOP_ACTION }
    // REQUEST_CODE + 1 keeps this PendingIntent distinct from the content intent's request code.
    val stopPending = PendingIntent.getService(
      this, REQUEST_CODE + 1, stopIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    // Ongoing and low priority, so the notification stays quiet and cannot be swiped away while
    // the service runs.
    val notification = NotificationCompat.Builder(this, "clusto_keepalive")
      .setContentTitle("Clusto")
      .setContentText("Keeping your sessions connected")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(contentIntent)
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", stopPending)
      .build()

    if (Build.VERSION.SDK_INT >= 34) {
      ForegroundStarter.start(this, notification)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }

    // START_STICKY lets the system recreate the service after it is killed; the restart arrives
    // with a null intent and goes through the normal foreground path.
    return START_STICKY
  }
}
