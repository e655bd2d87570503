/*
 * Holds one stored-object snapshot from a provider: its digests, recovery point, key revision,
 * completeness flag and observations.
 */
package app.superchat.messaging.server

data class ProviderStoredObjectSnapshot(
    val authorityBindingDigest: String,
    val immutableCheckpointDigest: String,
    val recoveryPointEpochSeconds: Long,
    val recoveryPointDigest: String,
    val keyFingerprintRevision: Long,
    val complete: Boolean,
    val observations: List<ProviderStoredObjectObservation>,
) {
    /**
     * Prints only the completeness flag and observation count, so digests and observation contents
     * never appear in the string.
     */
    override fun toString(): String =
        "ProviderStoredObjectSnapshot(complete=$complete, observationCount=${observations.size})"
}
