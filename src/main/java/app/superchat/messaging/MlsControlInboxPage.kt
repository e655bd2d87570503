/*
 * Holds a kotlinx-serializable page of control message DTOs with two Long cursor values.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class MlsControlInboxPage(
    val messages: List<MlsControlMessageDto>,
    val nextAfterSequence: Long,
    val acknowledgedThrough: Long,
)
