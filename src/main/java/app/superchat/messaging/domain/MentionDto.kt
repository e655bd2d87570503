/*
 * Mention of a user, located by UTF-16 start and length.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MentionDto(
    val userId: String,
    val startUtf16: Int,
    val lengthUtf16: Int,
)
