/*
 * Persists per-user contact discovery settings in a private SharedPreferences file: disclosure
 * consent, the automatic-check switch, two timestamps and whether the permission was ever granted.
 * bind should run with the signed-in user first, because it wipes values stored for any other
 * user. Writes use apply, so they reach disk asynchronously, while later reads already see them.
 */
package app.superchat

import android.content.Context

class AndroidContactDiscoveryPreferences(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PreferencesName,
        Context.MODE_PRIVATE,
    )

    fun bind(userId: String): ContactDiscoveryPreferenceSnapshot {
        // A different user, or no stored id at all, clears every key before the new id is saved,
        // so consent does not carry from one user to another.
        if (preferences.getString(UserId, null) != userId) {
            preferences.edit()
                .clear()
                .putString(UserId, userId)
                .apply()
        }
        return snapshot()
    }

    /**
     * A missing, zero or negative timestamp is reported as null.
     */
    fun snapshot(): ContactDiscoveryPreferenceSnapshot = ContactDiscoveryPreferenceSnapshot(
        disclosureAccepted = preferences.getBoolean(DisclosureAccepted, false),
        automaticCheckEnabled = preferences.getBoolean(AutomaticEnabled, false),
        lastCheckedAtEpochMillis = preferences.getLong(LastCheckedAt, 0L).takeIf { it > 0L },
        lastAutomaticAttemptAtEpochMillis = preferences.getLong(LastAutomaticAttemptAt, 0L).takeIf { it > 0L },
        permissionWasGranted = preferences.getBoolean(PermissionWasGranted, false),
    )

    fun acceptDisclosure(automaticCheckEnabled: Boolean) {
        preferences.edit()
            .putBoolean(DisclosureAccepted, true)
            .putBoolean(AutomaticEnabled, automaticCheckEnabled)
            .apply()
    }

    fun setAutomaticCheckEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(AutomaticEnabled, enabled).apply()
    }

    fun markPermissionGranted() {
        preferences.edit().putBoolean(PermissionWasGranted, true).apply()
    }

    fun recordAutomaticAttempt(nowEpochMillis: Long) {
        preferences.edit().putLong(LastAutomaticAttemptAt, nowEpochMillis).apply()
    }

    fun recordSuccessfulCheck(nowEpochMillis: Long) {
        preferences.edit().putLong(LastCheckedAt, nowEpochMillis).apply()
    }

    /**
     * This also removes the stored user id, so the next bind starts again from defaults.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val PreferencesName = "superchat_contact_discovery"
        const val UserId = "user_id"
        const val DisclosureAccepted = "disclosure_accepted"
        const val AutomaticEnabled = "automatic_enabled"
        const val LastCheckedAt = "last_checked_at"
        const val LastAutomaticAttemptAt = "last_automatic_attempt_at"
        const val PermissionWasGranted = "permission_was_granted"
    }
}
