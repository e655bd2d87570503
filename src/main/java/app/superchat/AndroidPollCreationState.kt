/*
 * Tracks one poll submission by room and client message id, and a new instance starts as in
 * flight.
 */
package app.superchat

internal data class AndroidPollCreationState(
    val roomId: String,
    val clientMessageId: String,
    val draft: AndroidPollDraft,
    val inFlight: Boolean = true,
    val completed: Boolean = false,
    val error: String? = null,
)
