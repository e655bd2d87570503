/*
 * One local contact to look up, keyed by a generated lookup id.
 */
package app.superchat

data class ContactDiscoveryCandidate(
    val lookupId: String,
    val phoneNumber: String,
    val localDisplayName: String
)
