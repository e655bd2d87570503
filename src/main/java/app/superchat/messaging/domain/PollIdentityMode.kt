package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Identity mode on a poll: identified or anonymous. */
@Serializable
enum class PollIdentityMode { @SerialName("identified") Identified, @SerialName("anonymous") Anonymous }
