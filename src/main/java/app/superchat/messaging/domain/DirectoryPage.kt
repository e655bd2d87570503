/*
 * Serializable container wrapping a list of directory user entries.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryPage(
    val users: List<DirectoryUserDto>,
)
