/*
 * Serializable wrapper carrying one page of message search hits.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MessageSearchPage(val hits: List<MessageSearchHitDto>)
