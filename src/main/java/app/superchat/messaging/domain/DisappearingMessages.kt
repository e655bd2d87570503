/*
 * Turns a policy into a fixed expiry deadline at commit time, requires any stored deadline to stay
 * unchanged, and compares deadlines with a clock.
 */
package app.superchat.messaging.domain

fun disappearingMessageDeadline(
    policy: DisappearingMessagePolicyDto,
    securityMode: ConversationSecurityDto,
    committedAtEpochSeconds: Long,
    serverFeatureEnabled: Boolean,
): DisappearingMessageDeadlineDto? {
    require(committedAtEpochSeconds > 0) { "disappearing_message_commit_time_invalid" }
    // Disabled policies return before the feature and security checks, so they pass even with the
    // server feature off.
    if (!policy.enabled) return null
    require(serverFeatureEnabled) { "disappearing_messages_disabled" }
    require(securityMode == ConversationSecurityDto.Standard) {
        "disappearing_messages_e2ee_not_supported"
    }
    // Non-null because the policy constructor ties enabled to lifetime.
    val ttlSeconds = requireNotNull(policy.lifetime).ttlSeconds
    require(committedAtEpochSeconds <= Long.MAX_VALUE - ttlSeconds) {
        "disappearing_message_expiry_overflow"
    }
    return DisappearingMessageDeadlineDto(committedAtEpochSeconds + ttlSeconds)
}

fun validateImmutableDisappearingDeadline(
    existing: DisappearingMessageDeadlineDto?,
    requested: DisappearingMessageDeadlineDto?,
) {
    require(existing == requested) { "disappearing_message_expiry_immutable" }
}

fun disappearingMessageExpired(
    deadline: DisappearingMessageDeadlineDto?,
    nowEpochSeconds: Long,
): Boolean {
    require(nowEpochSeconds > 0) { "disappearing_message_now_invalid" }
    // Inclusive: deadline 1060 (commit 1000, ttl 60) is expired at now 1060; a null deadline never
    // expires.
    return deadline != null && nowEpochSeconds >= deadline.expiresAtEpochSeconds
}
