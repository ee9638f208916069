/*
 * Puts a service in the foreground on API 34 and later, where the foreground service type must be
 * given: dataSync, the type the manifest declares for the keep-alive service.
 */
package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundStarter {
  /** One fixed id, so each start updates the same ongoing notification. */
  private const val NOTIFICATION_ID = 0x434C5354

  fun start(service: Service, notification: Notification) {
    service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
  }
}
