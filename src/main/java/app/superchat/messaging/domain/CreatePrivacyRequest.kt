/*
 * Serializable request body that carries only the type of privacy request to create.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreatePrivacyRequest(val type: PrivacyRequestType)
