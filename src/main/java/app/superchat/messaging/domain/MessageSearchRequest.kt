/*
 * Serializable search request holding the query and a result limit defaulting to 50.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MessageSearchRequest(
    val query: String,
    val limit: Int = 50,
)
