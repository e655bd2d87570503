/*
 * Whether the app lock is configured and whether biometric unlock is on.
 */
package app.superchat

data class AppLockSnapshot(
    val configured: Boolean,
    val biometricEnabled: Boolean,
)
