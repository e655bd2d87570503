/*
 * One page of call outcomes; nextCursor decodes as null when absent from the input.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CallOutcomePage(
    val calls: List<CallOutcomeDto>,
    val nextCursor: String? = null,
)
