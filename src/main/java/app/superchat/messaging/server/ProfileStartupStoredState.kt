/*
 * Holds the persisted startup state: binding digests, generations, barrier revisions and a
 * version.
 */
package app.superchat.messaging.server

class ProfileStartupStoredState(
    val profileBindingDigestSha256: String,
    val sessionBindingDigestSha256: String,
    val sessionGeneration: Long,
    val profileGeneration: Long,
    val purgeBarrierRevision: Long,
    val recoveryBarrierRevision: Long,
    val stateVersion: Long = 1L,
) {
    override fun toString(): String = "ProfileStartupStoredState(REDACTED)"
}
