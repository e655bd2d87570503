/*
 * Serializable wrapper that carries the blocked users as the list under the users key.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class BlockedUsersResponse(
  val users: List<BlockedUserDto>,
)
