/*
 * Models the collector's three results: disabled, stored with a receipt, or denied with a
 * top-level reason plus optional snapshot or seal detail.
 */
package app.superchat.messaging.server

sealed interface ObjectStorageProvenanceCollectorDecision {
    data object Disabled : ObjectStorageProvenanceCollectorDecision

    class Stored(
        val outcome: ObjectStorageProvenanceSealOutcome,
        val receipt: ObjectStorageProvenanceCollectionReceipt,
    ) : ObjectStorageProvenanceCollectorDecision {
        /**
         * Stored accepts only SEALED or REPLAY, so any other seal outcome throws at construction
         * instead of being reported as stored.
         */
        init {
            require(
                outcome == ObjectStorageProvenanceSealOutcome.SEALED ||
                    outcome == ObjectStorageProvenanceSealOutcome.REPLAY,
            ) {
                "object_provenance_collector_stored_outcome_invalid"
            }
        }

        override fun toString(): String =
            "ObjectStorageProvenanceCollectorDecision.Stored(outcome=$outcome,receipt=$receipt)"
    }

    /**
     * Both sub-reasons default to null, so a denial may carry neither, one or both.
     */
    class Denied(
        val reason: ObjectStorageProvenanceCollectorDenyReason,
        val snapshotReason: ObjectStorageSnapshotDenyReason? = null,
        val sealReason: ObjectStorageProvenanceSealDenyReason? = null,
    ) : ObjectStorageProvenanceCollectorDecision {
        override fun toString(): String =
            "ObjectStorageProvenanceCollectorDecision.Denied(reason=$reason," +
                "snapshotReason=$snapshotReason,sealReason=$sealReason)"
    }
}
