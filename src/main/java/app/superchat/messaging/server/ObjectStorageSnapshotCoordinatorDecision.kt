/*
 * Describes the outcome of a snapshot coordinator run. Disabled carries no data. Denied carries a
 * coordinator reason and, optionally, a policy reason. Ready carries the reconciliation report.
 */
package app.superchat.messaging.server

sealed interface ObjectStorageSnapshotCoordinatorDecision {
    data object Disabled : ObjectStorageSnapshotCoordinatorDecision
    /**
     * policyReason defaults to null and is set only when the caller supplies one.
     */
    class Denied(
        val reason: ObjectStorageSnapshotCoordinatorDenyReason,
        val policyReason: ObjectStorageSnapshotDenyReason? = null,
    ) : ObjectStorageSnapshotCoordinatorDecision {
        override fun toString(): String =
            "ObjectStorageSnapshotCoordinatorDecision.Denied(reason=$reason,policyReason=$policyReason)"
    }
    class Ready(val report: ObjectStorageReconciliationReport) : ObjectStorageSnapshotCoordinatorDecision {
        override fun toString(): String = "ObjectStorageSnapshotCoordinatorDecision.Ready(report=$report)"
    }
}
