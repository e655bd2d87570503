/*
 * Holds one request identifier together with the contact candidates it covers.
 */
package app.superchat

data class ContactDiscoveryRequestBatch(
    val requestId: String,
    val candidates: List<ContactDiscoveryCandidate>,
)
