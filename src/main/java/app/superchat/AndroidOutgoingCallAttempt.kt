/*
 * Identifies one outgoing call attempt by its room id and owner id.
 */
package app.superchat

data class AndroidOutgoingCallAttempt(
    val roomId: String,
    val ownerId: String,
)
