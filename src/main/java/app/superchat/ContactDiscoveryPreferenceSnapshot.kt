/*
 * Holds the stored discovery consent, toggle, check times and permission state in one read.
 */
package app.superchat

data class ContactDiscoveryPreferenceSnapshot(
    val disclosureAccepted: Boolean,
    val automaticCheckEnabled: Boolean,
    val lastCheckedAtEpochMillis: Long?,
    val lastAutomaticAttemptAtEpochMillis: Long?,
    val permissionWasGranted: Boolean
)
