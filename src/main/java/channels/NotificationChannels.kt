/*
 * The app's two notification channels: clusto_background for polled and page-posted notifications,
 * clusto_keepalive for the keep-alive service's ongoing notification, which stays quiet. find
 * returns a channel already registered, or null; new makes one that its caller then fits and
 * registers.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager

object NotificationChannels {
  private const val BACKGROUND_ID = "clusto_background"
  private const val KEEP_ALIVE_ID = "clusto_keepalive"

  fun findBackgroundChannel(manager: NotificationManager): NotificationChannel? =
    manager.getNotificationChannel(BACKGROUND_ID)

  fun newBackgroundChannel(): NotificationChannel =
    NotificationChannel(BACKGROUND_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT)

  fun configureBackgroundChannel(channel: NotificationChannel) {
    channel.description = "Notifications from your Clusto server"
  }

  fun findKeepAliveChannel(manager: NotificationManager): NotificationChannel? =
    manager.getNotificationChannel(KEEP_ALIVE_ID)

  fun newKeepAliveChannel(): NotificationChannel =
    NotificationChannel(KEEP_ALIVE_ID, "Connection", NotificationManager.IMPORTANCE_LOW)

  fun setupKeepAliveChannel(channel: NotificationChannel) {
    channel.description = "Keeps your sessions connected"
  }

  fun configureKeepAliveChannel(channel: NotificationChannel) {
    channel.setSound(null, null)
    channel.enableVibration(false)
    channel.setShowBadge(false)
  }
}
