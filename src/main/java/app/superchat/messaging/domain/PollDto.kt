package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/** A poll with its options, identity mode, status and voter count. */
@Serializable
data class PollDto(
    val pollId: String,
    val creatorUserId: String,
    val question: String,
    val options: List<PollOptionDto>,
    val multipleChoice: Boolean,
    val identityMode: PollIdentityMode = PollIdentityMode.Identified,
    val status: PollStatus,
    val totalVoters: Int,
    val closesAtEpochSeconds: Long? = null,
    val createdAt: String,
    val closedAt: String? = null,
)
