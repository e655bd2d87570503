/*
 * Keeps the trusted-device auth event ids as JSON in private SharedPreferences. A single lock
 * serializes each read-modify-write within the process. record adds an id through the state's
 * record and writes only when that reports a change. next returns the first pending id without
 * removing it. complete passes the id to the state's complete and always writes the result back.
 */
package app.superchat

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal object AndroidTrustedDeviceAuthIngress {
    private val lock = Any()
    private const val PreferencesName = "superchat-trusted-device-auth-ingress-v1"
    private const val StateKey = "opaque-events"
    private val json = Json {
        ignoreUnknownKeys = false
        encodeDefaults = true
    }

    fun record(context: Context, eventId: String): Boolean = synchronized(lock) {
        val preferences =
            context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
        val (next, changed) = load(preferences.getString(StateKey, null)).record(eventId)
        // If the state did not change, the call returns false without writing; otherwise it
        // returns the commit result.
        changed && preferences.edit().putString(StateKey, json.encodeToString(next)).commit()
    }

    fun next(context: Context): String? = synchronized(lock) {
        val preferences =
            context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
        // This only peeks at the first pending id, which stays queued until complete is called for
        // it.
        load(preferences.getString(StateKey, null)).pendingEventIds.firstOrNull()
    }

    fun complete(context: Context, eventId: String): Boolean = synchronized(lock) {
        val preferences =
            context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
        val next = load(preferences.getString(StateKey, null)).complete(eventId)
        preferences.edit().putString(StateKey, json.encodeToString(next)).commit()
    }

    private fun load(encoded: String?): TrustedDeviceAuthIngressState =
        encoded?.let { runCatching { json.decodeFromString<TrustedDeviceAuthIngressState>(it) }.getOrNull() }
            ?: TrustedDeviceAuthIngressState()
}
