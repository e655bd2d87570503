package app.superchat

/**
 * Identifies the session, room and reported user of a safety report; the selected message is
 * optional.
 */
data class AndroidSafetyReportMutationFence(
    val session: AndroidCallHistorySessionFence,
    val roomId: String,
    val targetUserId: String,
    val messageId: String? = null
)
