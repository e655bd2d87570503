/*
 * Projection result: a ready quantity with its distinct event count and snapshot version, or a
 * deny reason.
 */
package app.superchat.messaging.server

sealed interface UsageRollupDecision {
    class Ready(
        val quantity: Long,
        val distinctEventCount: Int,
        val snapshotVersion: UsageLedgerSnapshotVersion,
    ) : UsageRollupDecision

    class Denied(
        val reason: UsageRollupDenyReason,
    ) : UsageRollupDecision
}
