/*
 * Policy-level outcome of a reconciliation: disabled, ready with its report, or denied with a
 * reason that the coordinator forwards as policyReason.
 */
package app.superchat.messaging.server

internal sealed interface ObjectStorageSnapshotReconciliationDecision {
    data object Disabled : ObjectStorageSnapshotReconciliationDecision
    class Ready(
        val report: ObjectStorageReconciliationReport,
    ) : ObjectStorageSnapshotReconciliationDecision
    class Denied(
        val reason: ObjectStorageSnapshotDenyReason,
    ) : ObjectStorageSnapshotReconciliationDecision
}
