/*
 * Turns incoming Firebase push data into notifications for messages, missed calls, incoming calls
 * and sign-in approval requests, and forwards token refreshes to AndroidPushEventInbox. Each event
 * is recorded through the inbox first, and its shouldNotify result decides whether the message,
 * missed-call or call-invite notification is shown. Call responses are always recorded, and some
 * may first cancel the incoming-call notification that belongs to the same call tag. Every show
 * path creates the channels, checks the notification permission and then posts through
 * notifyIfAllowed.
 */
package app.superchat

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SuperchatFirebaseMessagingService : FirebaseMessagingService() {
  /**
   * Both this callback and onNewToken pass their string to the same refresh call, so either one
   * triggers a registration refresh.
   */
  override fun onRegistered(installationId: String) {
    AndroidPushEventInbox.publishRegistrationRefresh(installationId)
  }

  override fun onNewToken(token: String) {
    AndroidPushEventInbox.publishRegistrationRefresh(token)
  }

  /**
   * Other than a sign-in approval request, pushes without eventId or with a "v" other than "1" are
   * dropped before any type is read, so nothing is recorded for them.
   */
  override fun onMessageReceived(message: RemoteMessage) {
    // A sign-in approval request has its own envelope ("version" in place of "v").
    parseTrustedDeviceAuthPushEnvelope(message.data)?.let { envelope ->
      if (AndroidTrustedDeviceAuthIngress.record(this, envelope.eventId)) showTrustedDeviceApprovalNotification()
      // Returning here keeps an approval push out of the eventId and "v" checks below.
      return
    }
    val eventId = message.data["eventId"] ?: return
    if (message.data["v"] != "1") return
    // The tag is normalized once, because both call_invite and call_response use it; a null result
    // blocks the invite notification.
    val callTag = normalizeAndroidCallTag(message.data["callTag"])
    when (message.data["type"]) {
      "message" -> if (AndroidPushEventInbox.record(this, eventId).shouldNotify) {
        showMessageNotification(eventId, false)
      }
      "missed_call" -> if (AndroidPushEventInbox.record(this, eventId).shouldNotify) {
        showMessageNotification(eventId, true)
      }
      "call_invite" -> if (AndroidPushEventInbox.record(this, eventId).shouldNotify && callTag != null) {
        showIncomingCallNotification(eventId, callTag)
      }
      "call_response" -> {
        if (
          shouldCancelIncomingCallNotification(message.data["cancelIncoming"], callTag)
        ) {
          cancelIncomingCallNotificationIfOwned(this, requireNotNull(callTag))
        }
        // The response is recorded whether or not a cancel happened, and its shouldNotify result
        // is ignored.
        AndroidPushEventInbox.record(this, eventId)
      }
    }
  }

  private fun createChannels() {
    // Notification channels exist only from API 26 (O), so nothing is created on older versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java)
    // This runs on every show, and re-creating a channel that already exists keeps the settings
    // the user chose, so changes to importance or sound here take effect only under a new channel
    // id.
    manager?.createNotificationChannel(NotificationChannel(MessageChannelId, "Сообщения", NotificationManager.IMPORTANCE_DEFAULT).apply {
      description = "Новые сообщения superchat"
    })
    manager?.createNotificationChannel(NotificationChannel(CallChannelId, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Входящие аудио- и видеозвонки superchat"
      enableVibration(true)
      setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .build(),
      )
      lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    })
    manager?.createNotificationChannel(NotificationChannel(AuthApprovalChannelId, "Подтверждение входа", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Запросы подтверждения входа superchat"
      lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    })
  }

  /**
   * The POST_NOTIFICATIONS runtime permission exists only from API 33, so earlier versions count
   * as allowed.
   */
  private fun notificationsAllowed(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

  private fun showMessageNotification(eventId: String, missedCall: Boolean) {
    createChannels()
    if (!notificationsAllowed()) return
    // Using eventId.hashCode() as both the request code and the notification id gives each event
    // its own intent and notification. A repeated eventId replaces its earlier notification, and
    // two events whose hashes collide replace each other.
    val open = pushEntryIntent(eventId, action = null, callTag = null, eventId.hashCode(), incomingCall = false)
    val notification = NotificationCompat.Builder(this, MessageChannelId)
      .setSmallIcon(R.drawable.ic_notification_pepper)
      .setContentTitle(if (missedCall) "Пропущенный звонок" else "Новое сообщение")
      .setContentText("Откройте superchat, чтобы посмотреть")
      .setContentIntent(open)
      .setAutoCancel(true)
      .setGroup(if (missedCall) MissedCallsGroup else MessagesGroup)
      .setCategory(if (missedCall) NotificationCompat.CATEGORY_MISSED_CALL else NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .build()
    notifyIfAllowed(eventId.hashCode(), notification)
  }

  private fun showIncomingCallNotification(eventId: String, callTag: String) {
    createChannels()
    if (!notificationsAllowed()) return
    // Fixed request codes keep the entry, accept and decline intents apart. Because 42012 is also
    // the notification id, a new invite replaces the previous call notification.
    val entry = pushEntryIntent(eventId, action = null, callTag = callTag, 42012, incomingCall = true)
    val accept = pushEntryIntent(eventId, "accept", callTag = callTag, 42013, incomingCall = true)
    val decline = pushEntryIntent(eventId, "decline", callTag = callTag, 42014, incomingCall = false)
    val caller = Person.Builder().setName("Входящий звонок superchat").setImportant(true).build()
    val notification = NotificationCompat.Builder(this, CallChannelId)
      .setSmallIcon(R.drawable.ic_notification_pepper)
      .setContentIntent(entry)
      .setFullScreenIntent(entry, true)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, accept))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setAutoCancel(false)
      .setTimeoutAfter(CallTimeoutMillis)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .build()
    // The post runs inside the owner's replace call under this callTag, and call_response cancels
    // through the same tag.
    AndroidIncomingCallNotificationOwner.replace(this, callTag) { notifyIfAllowed(42012, notification) }
  }

  private fun showTrustedDeviceApprovalNotification() {
    createChannels()
    if (!notificationsAllowed()) return
    val open = Intent(this, MainActivity::class.java).apply {
      putExtra("app.superchat.OPEN_TRUSTED_DEVICE_APPROVAL", true)
      // Together these flags bring an existing MainActivity to the top instead of stacking a new
      // copy.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // PendingIntent matching includes the target activity, so this does not collide with the
    // accept intent that uses the same request code.
    val pending = PendingIntent.getActivity(this, 42013, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val notification = NotificationCompat.Builder(this, AuthApprovalChannelId)
      .setSmallIcon(R.drawable.ic_notification_pepper)
      .setContentTitle("Запрос подтверждения входа")
      .setContentText("Откройте superchat")
      .setContentIntent(pending)
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .build()
    notifyIfAllowed(42013, notification)
  }

  /**
   * Returns false when permission is missing or notify throws SecurityException, for example if it
   * is revoked between the check and the post; the callers here ignore the result.
   */
  private fun notifyIfAllowed(id: Int, notification: Notification): Boolean {
    if (!notificationsAllowed()) return false
    return try {
      NotificationManagerCompat.from(this).notify(id, notification)
      true
    } catch (e: SecurityException) {
      false
    }
  }

  private fun pushEntryIntent(
    eventId: String,
    action: String?,
    callTag: String?,
    requestCode: Int,
    incomingCall: Boolean,
  ): PendingIntent {
    // Every extra is set even when its value is null.
    val open = Intent(this, AndroidPushEntryActivity::class.java).apply {
      putExtra("app.superchat.PUSH_EVENT_ID", eventId)
      putExtra("app.superchat.PUSH_CALL_ACTION", action)
      putExtra("app.superchat.PUSH_INCOMING_CALL", incomingCall)
      putExtra("app.superchat.PUSH_CALL_TAG", callTag)
    }
    // FLAG_IMMUTABLE stops the sender's extras from being changed when the intent fires, and
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same request code.
    return PendingIntent.getActivity(
      this,
      requestCode,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private companion object {
    const val MessageChannelId = "superchat-messages-v2"
    const val CallChannelId = "superchat-calls-v1"
    const val AuthApprovalChannelId = "superchat-auth-approval-v1"
    const val CallTimeoutMillis = 60_000L
    const val MessagesGroup = "superchat.messages"
    const val MissedCallsGroup = "superchat.missed-calls"
  }
}
