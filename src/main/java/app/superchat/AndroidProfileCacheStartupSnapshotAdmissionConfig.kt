/*
 * Switch for snapshot admission, which is off unless explicitly enabled.
 */
package app.superchat

data class AndroidProfileCacheStartupSnapshotAdmissionConfig(val enabled: Boolean = false)
