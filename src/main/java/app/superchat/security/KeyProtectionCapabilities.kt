/*
 * Key-protection backends the device offers; enterprise management is absent by default.
 */
package app.superchat.security

data class KeyProtectionCapabilities(
    val platformHardwareAvailable: Boolean,
    val userSecretAvailable: Boolean,
    val enterpriseManagedAvailable: Boolean = false,
)
