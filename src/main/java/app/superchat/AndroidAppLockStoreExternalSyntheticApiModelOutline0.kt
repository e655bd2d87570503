/*
 * Exposes static wrappers that construct a NotificationChannel and a context-taking MediaRecorder,
 * plus two empty static methods.
 */
package app.superchat

import android.app.NotificationChannel
import android.content.Context
import android.media.MediaRecorder

internal object AndroidAppLockStoreExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun mediaRecorder(context: Context): MediaRecorder {
        return MediaRecorder(context)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun noOpSecondary() {
    }
}
