/*
 * Serializable pair of a user identifier and display name, both required strings.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryUserDto(
    val userId: String,
    val displayName: String,
)
