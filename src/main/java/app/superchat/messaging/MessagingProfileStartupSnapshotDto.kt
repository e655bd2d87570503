/*
 * Serializable profile startup snapshot pairing a digest, generation and barrier counters with
 * nested namespaces.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * When stateVersion is missing from decoded input, it falls back to 1.
 */
@Serializable
data class MessagingProfileStartupSnapshotDto(
    val profileBindingDigestSha256: String,
    val sessionGeneration: Long,
    val profileGeneration: Long,
    val namespaces: MessagingProfileStartupNamespacesDto,
    val purgeBarrierRevision: Long,
    val recoveryBarrierRevision: Long,
    val stateVersion: Long = 1,
) {
    /**
     * Hides every field, nested namespaces included.
     */
    override fun toString(): String = "MessagingProfileStartupSnapshotDto(REDACTED)"
}
