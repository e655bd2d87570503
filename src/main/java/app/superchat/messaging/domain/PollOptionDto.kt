package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/** One option of a poll. */
@Serializable
data class PollOptionDto(val optionId: String, val text: String, val voteCount: Int = 0, val selectedByMe: Boolean = false)
