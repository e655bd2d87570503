/*
 * Pairs a history-page request's session snapshot with the generation number issued for it.
 */
package app.superchat

data class AndroidCallHistoryPageRequestFence(
    val session: AndroidCallHistorySessionFence,
    val requestGeneration: Long,
)
