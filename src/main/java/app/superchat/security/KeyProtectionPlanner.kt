/*
 * Picks a protection backend for the wrapping key from device capabilities under a policy, then
 * adds recovery backends. The primary is chosen in a fixed order: hardware, then enterprise if
 * policy allows, then user secret, then software if permitted. If none of these applies, it throws
 * KeyProtectionUnavailable.
 */
package app.superchat.security

object KeyProtectionPlanner {
    fun plan(
        capabilities: KeyProtectionCapabilities,
        policy: KeyProtectionPolicy = KeyProtectionPolicy(),
    ): KeyProtectionPlan {
        // This check runs first, so missing hardware fails when the policy requires it, even if
        // software fallback is allowed.
        if (policy.requirePlatformHardware && !capabilities.platformHardwareAvailable) {
            throw KeyProtectionUnavailable("Hardware-bound platform protection is required but unavailable")
        }
        val primary = when {
            capabilities.platformHardwareAvailable -> KeyProtectionBackend.PLATFORM_HARDWARE
            policy.enterpriseMayBePrimary && capabilities.enterpriseManagedAvailable ->
                KeyProtectionBackend.ENTERPRISE_MANAGED
            capabilities.userSecretAvailable -> KeyProtectionBackend.USER_SECRET
            policy.allowDegradedSoftwareFallback -> KeyProtectionBackend.SOFTWARE_FALLBACK
            else -> throw KeyProtectionUnavailable("No acceptable wrapping-key protection backend is available")
        }
        val recovery = buildSet {
            // A user secret is added as recovery whenever it is available and not primary; for
            // example, a hardware primary with a user secret gives recovery {USER_SECRET}.
            if (capabilities.userSecretAvailable && primary != KeyProtectionBackend.USER_SECRET) {
                add(KeyProtectionBackend.USER_SECRET)
            }
            if (policy.enterpriseRecoveryEnabled &&
                capabilities.enterpriseManagedAvailable &&
                primary != KeyProtectionBackend.ENTERPRISE_MANAGED
            ) {
                add(KeyProtectionBackend.ENTERPRISE_MANAGED)
            }
        }
        return KeyProtectionPlan(
            primary = primary,
            recovery = recovery,
            degraded = primary == KeyProtectionBackend.SOFTWARE_FALLBACK,
        )
    }
}
