/*
 * Decline is terminal only in direct rooms, and end is also terminal when the initiator sends it.
 */
package app.superchat

internal fun isTerminalCallResponse(action: String, directRoom: Boolean, actorIsInitiator: Boolean): Boolean = when (action) {
    "decline" -> directRoom
    "end" -> directRoom || actorIsInitiator
    else -> false
}
