/*
 * Keeps one device id for each tenant and user pair in private shared preferences. getOrCreate
 * returns the stored id or creates and saves a new one, while rotate always overwrites it. Both
 * methods synchronize on the instance, so a read and the write after it cannot interleave with
 * another call.
 */
package app.superchat

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

internal class AndroidDeviceIdentityStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "superchat-device-identities-v1",
        Context.MODE_PRIVATE,
    )

    @Synchronized
    fun getOrCreate(tenantId: String, userId: String): String {
        val key = accountKey(tenantId, userId)
        preferences.getString(key, null)?.let { return it }
        val created = newDeviceId()
        // commit writes synchronously and returns false on failure; check turns that into an
        // exception, so an unsaved id is never returned.
        check(preferences.edit().putString(key, created).commit()) { "device_identity_persist_failed" }
        return created
    }

    @Synchronized
    fun rotate(tenantId: String, userId: String): String {
        val created = newDeviceId()
        check(preferences.edit().putString(accountKey(tenantId, userId), created).commit()) {
            "device_identity_persist_failed"
        }
        return created
    }

    /**
     * The key uses the first 48 characters of a sha256 of tenant and user.
     */
    private fun accountKey(tenantId: String, userId: String): String =
        "account-" + sha256(tenantId, userId).take(48)

    private fun newDeviceId(): String = "android-" + UUID.randomUUID()
}
