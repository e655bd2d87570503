/*
 * Records one scheduled-message mutation request: its session, room, target key and the generation
 * the gate assigned to it.
 */
package app.superchat

internal data class AndroidScheduledMessagingMutationFence(
    val session: AndroidCallHistorySessionFence,
    val roomId: String,
    val targetKey: String,
    val requestGeneration: Long,
)
