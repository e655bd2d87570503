/*
 * Lists the three kinds of MLS control message; each is serialized by its lowercase name instead
 * of the constant name.
 */
package app.superchat.messaging

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MlsControlMessageKind {
    @SerialName("proposal")
    PROPOSAL,

    @SerialName("commit")
    COMMIT,

    @SerialName("welcome")
    WELCOME,
}
