package app.superchat.messaging.server

/**
 * Lowercase tenant ids of 8 to 128 characters, starting with a letter or digit.
 */
internal val ProviderTenantId = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

/**
 * Null without a session binding; the versioned prefix keeps this digest distinct.
 */
fun profileStartupSessionBindingDigest(identity: MessagingIdentity): String? = identity
    .authenticationSessionBinding
    ?.let { binding ->
        SafetyReportPlatformDigest.sha256(
            ("superchat-profile-startup-session-binding-v1\n$binding").encodeToByteArray(),
        )
    }
