/*
 * Serializable call actions, written on the wire as the lowercase strings accept, decline and end.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CallAction {
  @SerialName("accept")
  Accept,

  @SerialName("decline")
  Decline,

  @SerialName("end")
  End,
}
