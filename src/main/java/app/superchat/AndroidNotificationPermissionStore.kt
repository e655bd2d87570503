/*
 * Remembers in private SharedPreferences whether the notification permission was ever requested;
 * the flag reads false until markRequested runs.
 */
package app.superchat

import android.content.Context
import android.content.SharedPreferences

internal class AndroidNotificationPermissionStore(context: Context) {
    private val preferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

    fun wasRequested(): Boolean = preferences.getBoolean(RequestedKey, false)

    /**
     * apply() updates memory at once and writes to disk in the background.
     */
    fun markRequested() = preferences.edit().putBoolean(RequestedKey, true).apply()

    private companion object {
        const val PreferencesName = "android-notification-permission-v1"
        const val RequestedKey = "requested"
    }
}
