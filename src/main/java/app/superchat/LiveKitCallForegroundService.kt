/*
 * Keeps an active call running as a foreground service whose silent, ongoing notification shows
 * only whether the call is audio or video. onCreate registers the notification channel on API 26+.
 * Android runs onCreate before the first onStartCommand, so the channel exists before a
 * notification naming it is posted. Each start command rebuilds the notification and calls
 * startForeground with a service type taken from the video flag and the API level. The companion's
 * start sends the video flag as the intent's only extra, and stop ends the service.
 */
package app.superchat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

// Foreground service активного медиа-звонка.
// Minimal notification без sender-контента (имя/превью в notification не раскрываются).
class LiveKitCallForegroundService : Service() {
    override fun onCreate() {
        super.onCreate()
        // Channels exist only from API 26 (O); on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            val channel =
                NotificationChannel(
                    ChannelId,
                    "Звонки superchat",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Активный аудио- или видеозвонок superchat"
                    // A null sound and disabled vibration, together with IMPORTANCE_LOW, keep
                    // every notification on this channel silent.
                    setSound(null, null)
                    enableVibration(false)
                }
            // If the manager is null, no channel is created and the call is skipped without error.
            manager?.createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A null intent or a missing extra falls back to false, so the call is treated as
        // audio-only.
        val video = intent?.getBooleanExtra(VideoExtra, false) ?: false
        val notification =
            NotificationCompat.Builder(this, ChannelId)
                .setSmallIcon(R.drawable.ic_notification_pepper)
                .setContentTitle("Идёт звонок superchat")
                .setContentText(if (video) "Видеозвонок активен" else "Аудиозвонок активен")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setSilent(true)
                .build()
        // Видеозвонок на API 30+ объявляет camera|microphone, иначе на API 29+ — только microphone.
        val serviceType =
            when {
                // This branch must come before the Q check, because any API 30+ device also passes
                // that check and would lose the camera type.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && video ->
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                else -> 0
            }
        // A repeated start command reuses NotificationId, so it updates the existing notification
        // instead of adding a second one.
        ServiceCompat.startForeground(this, NotificationId, notification, serviceType)
        // After the process is killed, the system does not recreate the service with a null
        // intent.
        return START_NOT_STICKY
    }

    /**
     * The service is start-only and cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Android keeps a created channel's user-visible settings, so changing this id creates a
         * new channel rather than updating the old one.
         */
        private const val ChannelId = "superchat_active_calls"
        private const val NotificationId = 42013

        // Единственный extra — флаг видео; идентификаторы звонка в intent не передаются.
        private const val VideoExtra = "app.superchat.calls.VIDEO"

        /**
         * On API 26+ this uses startForegroundService, which requires onStartCommand to call
         * startForeground promptly.
         */
        fun start(
            context: Context,
            video: Boolean,
        ) {
            val intent = Intent(context, LiveKitCallForegroundService::class.java).putExtra(VideoExtra, video)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Stopping the foreground service also removes its ongoing notification.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, LiveKitCallForegroundService::class.java))
        }
    }
}
