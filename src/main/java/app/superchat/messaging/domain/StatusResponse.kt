/*
 * Serializable response that carries one free-form status string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class StatusResponse(val status: String)
