/*
 * Serializable call direction, encoded as the lowercase strings outgoing and incoming.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CallDirection {
  @SerialName("outgoing")
  Outgoing,

  @SerialName("incoming")
  Incoming,
}
