/*
 * Snapshot of the signed-in identity that a call-history request was issued under.
 */
package app.superchat

data class AndroidCallHistorySessionFence(
    val authenticationEpoch: Long,
    val tenantId: String,
    val userId: String,
    val sessionMarker: Any,
)
