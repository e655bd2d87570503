/*
 * Outcome of an inventory authority check: disabled, denied with a reason, or ready with totals
 * and an observation time. Ready can only be constructed inside this module.
 */
package app.superchat.messaging.server

sealed interface ObjectInventoryAuthorityDecision {
    data object Disabled : ObjectInventoryAuthorityDecision

    class Denied(val reason: ObjectInventoryDenyReason) : ObjectInventoryAuthorityDecision

    class Ready internal constructor(
        val totalBytes: Long,
        val objectCount: Int,
        val thumbnailCount: Int,
        val observedAtEpochSeconds: Long,
        internal val scope: UsageScopeAuthority,
        internal val snapshotVersionDigest: String,
    ) : ObjectInventoryAuthorityDecision
}
