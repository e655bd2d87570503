/*
 * Two states a stored profile push setting can hold: enabled or revoked.
 */
package app.superchat

enum class AndroidProfilePushStoredState {
    Enabled,
    Revoked,
}
