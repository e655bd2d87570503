/*
 * Every default is false: hardware is optional, enterprise is neither primary nor recovery, and
 * there is no software fallback.
 */
package app.superchat.security

data class KeyProtectionPolicy(
    val requirePlatformHardware: Boolean = false,
    val enterpriseMayBePrimary: Boolean = false,
    val enterpriseRecoveryEnabled: Boolean = false,
    val allowDegradedSoftwareFallback: Boolean = false,
)
