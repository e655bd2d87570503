/*
 * Serializable poll request; fields left out of the input default to single choice, identified
 * voting and no closing time.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreatePollRequest(
    val clientMessageId: String,
    val question: String,
    val options: List<String>,
    val multipleChoice: Boolean = false,
    val identityMode: PollIdentityMode = PollIdentityMode.Identified,
    val closesAtEpochSeconds: Long? = null,
)
