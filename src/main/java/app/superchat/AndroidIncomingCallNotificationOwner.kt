/*
 * Keeps, in private shared preferences, which incoming-call tag owns the visible notification and
 * which tags are suppressed. Each public method holds one lock for its whole run. It loads the
 * state, changes it through the state object and commits it before invoking the caller's notify or
 * cancel callback. After the callback it may commit a second time to roll back or finish the
 * change.
 */
package app.superchat

import android.content.Context
import android.content.SharedPreferences

internal object AndroidIncomingCallNotificationOwner {
    private val lock = Any()

    fun replace(context: Context, callTag: String, notify: () -> Boolean): Boolean {
        // Tags that normalize to null are refused before any state is read.
        val normalized = normalizeAndroidCallTag(callTag) ?: return false
        return synchronized(lock) {
            val preferences = context.getSharedPreferences("superchat-push-v2", Context.MODE_PRIVATE)
            val previous = load(preferences)
            val (claimed, changed) = previous.claim(normalized)
            // When claim reports no change, or the commit fails, notify is never called and false
            // is returned.
            if (!changed || !persist(preferences, claimed)) return@synchronized false
            val notified = notify()
            // Roll back the claim when posting failed and no other call took ownership meanwhile.
            if (!notified && load(preferences).activeCallTag == normalized) {
                persist(preferences, previous)
            }
            notified
        }
    }

    fun cancelIfOwned(context: Context, callTag: String, cancel: () -> Unit): Boolean {
        val normalized = normalizeAndroidCallTag(callTag) ?: return false
        return synchronized(lock) {
            val preferences = context.getSharedPreferences("superchat-push-v2", Context.MODE_PRIVATE)
            // The suppressed state is committed before cancel, and cancel runs only when suppress
            // reports the tag as active.
            val (suppressed, wasActive) = load(preferences).suppress(normalized)
            if (!persist(preferences, suppressed)) return@synchronized false
            if (wasActive) {
                cancel()
                persist(preferences, suppressed.clearActiveIfOwned(normalized))
            }
            wasActive
        }
    }

    fun clear(context: Context, cancel: () -> Unit) {
        synchronized(lock) {
            val preferences = context.getSharedPreferences("superchat-push-v2", Context.MODE_PRIVATE)
            val suppressed = load(preferences).prepareForSessionTeardown()
            persist(preferences, suppressed)
            cancel()
            // The active tag is cleared only after cancel has run, and only when the teardown
            // state still holds one.
            suppressed.activeCallTag?.let { persist(preferences, suppressed.clearActiveIfOwned(it)) }
        }
    }

    private fun load(preferences: SharedPreferences): AndroidIncomingCallNotificationState =
        AndroidIncomingCallNotificationState.decode(
            preferences.getString("active-incoming-call-tag-v1", null),
            preferences.getString("suppressed-incoming-call-tags-v1", null),
        )

    private fun persist(
        preferences: SharedPreferences,
        state: AndroidIncomingCallNotificationState,
    ): Boolean = preferences.edit().apply {
        // A null active tag removes the key instead of storing a value.
        state.encodeActive()?.let { putString("active-incoming-call-tag-v1", it) }
            ?: remove("active-incoming-call-tag-v1")
        putString("suppressed-incoming-call-tags-v1", state.encodeSuppressed())
    }.commit()
}
