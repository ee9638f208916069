/*
 * Checks background notifications and the keep-alive service. A repeating alarm fires a broadcast
 * whose receiver polls a server for new items, posts them on clusto_background and records its
 * progress in the clusto_bg_notify preferences; the tests also cover page-posted notifications,
 * the keep-alive foreground service and the idle-sleep alarm. Alarms are armed through the
 * ClustoAndroid bridge and fired through the shadow AlarmManager, and results are read from the
 * shadow NotificationManager, the preferences and the log. The server is stopped after each test.
 */
package dev.calbenix.clusto

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val manager = app.getSystemService(NotificationManager::class.java)
  private val notifications = shadowOf(manager)
  private val prefs = app.getSharedPreferences("clusto_bg_notify", Context.MODE_PRIVATE)
  /**
   * The tests treat tok as the token this server accepts: polling with "wrong" is logged as HTTP
   * 401.
   */
  private val server = NotificationServerStub(0, "tok")

  @After
  fun stopServer() = server.stop()

  /** Enables polling of the stand-in server with [token] and polls once. */
  private fun enableAndPoll(token: String): MainActivity.ClustoBridge {
    val bridge = launch().bridge()
    bridge.setBackgroundNotify(true, server.baseUrl(), token, "")
    firePoll()
    return bridge
  }

  /** Fires the armed poll alarm as the system would and waits until the broadcast is finished. */
  private fun firePoll() {
    // single() fails unless exactly one alarm is armed.
    val alarm = alarms.scheduledAlarms.single()
    alarms.fireAlarm(alarm)
    idle()
    // The receiver finishes asynchronously; waiting on its pending result's future, for up to 20
    // seconds, blocks until the broadcast is finished.
    val receiver = shadowOf(app).registeredReceivers.single().broadcastReceiver
    shadowOf(shadowOf(receiver).originalPendingResult).future.get(20, TimeUnit.SECONDS)
  }

  @Test
  fun keepAliveRunsInForegroundUntilDisconnectOrStop() {
    val activity = launch()
    assertEquals("ok", activity.bridge().startKeepAlive())
    val started = shadowOf(app).nextStartedService
    // Builds the service from the intent the bridge started and delivers its first start command,
    // which puts it in the foreground.
    val controller = Robolectric.buildService(ClustoKeepAliveService::class.java, started).create().startCommand(0, 1)
    val service = shadowOf(controller.get())
    val notification = service.lastForegroundNotification
    assertEquals("clusto_keepalive", notification.channelId)
    assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
    assertNotNull(manager.getNotificationChannel("clusto_keepalive"))

    // Delivering the intent saved in the notification's one action, as a second start command,
    // makes the service leave the foreground and stop itself.
    val disconnect = shadowOf(notification.actions.single().actionIntent).savedIntent
    controller.withIntent(disconnect).startCommand(0, 2)
    assertTrue(service.isStoppedBySelf)
    assertTrue(service.isForegroundStopped)

    assertEquals("ok", activity.bridge().stopKeepAlive())
    assertEquals(ClustoKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun pollPostsEachNewItemOnceAndKeepsTheCursor() {
    server.add("n1", "Build done", "all green", "s1")
    server.add("n2", "Deploy", "queued", "")
    assertEquals("ok", launch().bridge().setBackgroundNotify(true, server.baseUrl(), "tok", "rules=1"))
    val alarm = alarms.scheduledAlarms.single()
    // The poll alarm is a wakeup alarm on elapsed realtime, repeating every 15 minutes (900000
    // ms).
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
    assertEquals(15 * 60_000L, alarm.interval)

    firePoll()
    assertEquals(listOf("Build done", "Deploy"), notifications.allNotifications.map { it.extras.getString("android.title") })
    assertNotNull(manager.getNotificationChannel("clusto_background"))
    // seen_ids keeps the server ids in order. posted_ids keeps the hashCode of each id as a
    // string, sorted and comma-joined, and the since_ms cursor has moved past 0.
    assertEquals("n1,n2", prefs.getString("seen_ids", null))
    assertEquals(listOf("n1", "n2").map { it.hashCode().toString() }.sorted().joinToString(","), prefs.getString("posted_ids", null))
    assertTrue(prefs.getLong("since_ms", 0) > 0)

    server.add("n3", "Later", "", "")
    firePoll()
    // The second poll posts only n3, so three notifications in all rather than five.
    assertEquals(3, notifications.size())
    assertEquals("n1,n2,n3", prefs.getString("seen_ids", null))
  }

  @Test
  fun aRefusedOrFailedPollLeavesTheStateAndFinishesTheBroadcast() {
    server.add("n1", "t", "b", "")
    val bridge = enableAndPoll("wrong")
    // A refused poll posts nothing and leaves the cursor at 0.
    assertEquals(0, notifications.size())
    assertEquals(0L, prefs.getLong("since_ms", 0))
    assertTrue(ShadowLog.getLogsForTag("ClustoBgNotify").any { it.msg == "poll HTTP 401" })

    server.stop()
    // Resetting the token to tok means the failure comes from the stopped server rather than from
    // the token; seen_ids is still never written.
    bridge.setBackgroundNotify(true, server.baseUrl(), "tok", "")
    firePoll()
    assertTrue(ShadowLog.getLogsForTag("ClustoBgNotify").any { it.msg.startsWith("poll failed: ") })
    assertNull(prefs.getString("seen_ids", null))
  }

  @Test
  fun disablingCancelsThePollAndBootRearmsItOnlyWhenEnabled() {
    val bridge = launch().bridge()
    bridge.setBackgroundNotify(true, server.baseUrl(), "tok", "")
    bridge.setBackgroundNotify(false, "", "", "")
    assertTrue(alarms.scheduledAlarms.isEmpty())
    // Disabling cancels the alarm but keeps the stored token.
    assertEquals("tok", prefs.getString("token", null))

    // The boot receiver rearms the poll only when the enabled preference is true; setting it
    // directly shows the receiver reads the stored value.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    idle()
    assertTrue(alarms.scheduledAlarms.isEmpty())
    prefs.edit().putBoolean("enabled", true).commit()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    idle()
    assertEquals(15 * 60_000L, alarms.scheduledAlarms.single().interval)
  }

  @Test
  fun notifyCursorOnlyMovesForward() {
    val bridge = launch().bridge()
    assertEquals("ok", bridge.setBackgroundNotifyCursor("500"))
    assertEquals("ok", bridge.setBackgroundNotifyCursor("400"))
    // 400 is below the stored 500, so the cursor stays at 500.
    assertEquals(500L, prefs.getLong("since_ms", 0))
    assertEquals("error: not a timestamp", bridge.setBackgroundNotifyCursor("abc"))
  }

  @Test
  fun shownNotificationOpensTheAppAtItsTargetAndFallsBackToTheBackgroundChannel() {
    val bridge = launch().bridge()
    assertEquals("ok", bridge.showNotification("m1", "Hello", "there", "session-7", "no_such_channel"))
    // Page-posted notifications use the hashCode of their id as the notification id; an unknown
    // channel falls back to clusto_background, which is created if it is missing.
    val posted = notifications.getNotification("m1".hashCode())
    assertEquals("clusto_background", posted.channelId)
    assertNotNull(manager.getNotificationChannel("clusto_background"))
    // Tapping opens MainActivity with the target in the clusto_notify_target extra, the extra
    // MainActivityTest delivers to the page.
    val tap = shadowOf(posted.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component!!.className)
    assertEquals("session-7", tap.getStringExtra("clusto_notify_target"))

    // A channel that exists is used as given.
    manager.createNotificationChannel(android.app.NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_HIGH))
    bridge.showNotification("m2", "Hi", "", "", "chat")
    assertEquals("chat", notifications.getNotification("m2".hashCode()).channelId)
  }

  @Test
  fun clearingCancelsWhatThePollPostedAndKeepsSeenIds() {
    server.add("n1", "t", "b", "")
    val bridge = enableAndPoll("tok")
    assertEquals(1, notifications.size())
    assertEquals("ok", bridge.clearBackgroundNotifications())
    // Clearing cancels what the poll posted and drops posted_ids, while seen_ids stays as it was.
    assertEquals(0, notifications.size())
    assertNull(prefs.getString("posted_ids", null))
    assertEquals("n1", prefs.getString("seen_ids", null))
  }

  @Test
  fun idleSleepAlarmSleepsThePageThenStopsTheKeepAlive() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    val bridge = activity.bridge()
    assertEquals("error: not a number: abc", bridge.armIdleSleep("abc"))
    // "0" arms a non-wakeup alarm 60000 ms ahead, and "15" arms one 15 minutes ahead.
    assertEquals("ok", bridge.armIdleSleep("0"))
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
    assertEquals(SystemClock.elapsedRealtime() + 60_000L, alarm.triggerAtTime)
    assertEquals("ok", bridge.cancelIdleSleep())
    assertTrue(alarms.scheduledAlarms.isEmpty())
    bridge.armIdleSleep("15")
    assertEquals(SystemClock.elapsedRealtime() + 15 * 60_000L, alarms.scheduledAlarms.single().triggerAtTime)
    // Resuming the activity cancels the idle-sleep alarm.
    controller.pause().resume()
    assertTrue(alarms.scheduledAlarms.isEmpty())

    bridge.armIdleSleep("1")
    alarms.fireAlarm(alarms.scheduledAlarms.single())
    // The firing runs the page's sleep hook at once, but the keep-alive service is stopped only
    // after the main looper moves 10 seconds ahead.
    assertEquals("if(typeof _clustoSleepTerminals==='function'){_clustoSleepTerminals();}", activity.lastJs())
    assertNull(shadowOf(app).nextStoppedService)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertEquals(ClustoKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }
}
