/*
 * Splits the candidates into request batches of at most MaxCandidatesPerRequest, gives each batch
 * a fresh request id, and walks the batches in order. Callers read currentBatch, send it, then
 * pass the same id to completeCurrentBatch to advance; a null batch means all batches are done.
 */
package app.superchat

import java.util.UUID

class ContactDiscoveryBatchProgress(
    candidates: List<ContactDiscoveryCandidate>,
    requestIdFactory: () -> String = { UUID.randomUUID().toString() }
) {
    // If two candidates share a lookup id, only the last one is kept.
    val localByLookupId: Map<String, ContactDiscoveryCandidate> = candidates.associateBy { it.lookupId }
    private val batches: List<ContactDiscoveryRequestBatch> =
        candidates.chunked(ContactDiscoveryCandidateFactory.MaxCandidatesPerRequest).map { batch ->
            val requestId = requestIdFactory()
            // Only the canonical lowercase UUID form of versions 1 to 5 with the RFC 4122 variant
            // is accepted; a parse failure counts as invalid.
            require(
                runCatching {
                    val parsed = UUID.fromString(requestId)
                    parsed.toString() == requestId && parsed.version() in 1..5 && parsed.variant() == 2
                }.getOrDefault(false)
            ) { "contact_discovery_request_id_invalid" }
            ContactDiscoveryRequestBatch(requestId, batch)
        }
    private var nextBatchIndex = 0

    fun currentBatch(): ContactDiscoveryRequestBatch? = batches.getOrNull(nextBatchIndex)

    fun completeCurrentBatch(requestId: String) {
        // Stale or repeated completions fail, including any call after the last batch.
        require(currentBatch()?.requestId == requestId) { "contact_discovery_batch_mismatch" }
        nextBatchIndex += 1
    }

}
