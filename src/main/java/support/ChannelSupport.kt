/*
 * Called just before a notification channel is created. Its callers pass nothing and use no
 * result, and the channel work itself is in NotificationChannels, so there is nothing to prepare:
 * the body is empty.
 */
package support

object ChannelSupport {
  fun prepare() {
  }
}
