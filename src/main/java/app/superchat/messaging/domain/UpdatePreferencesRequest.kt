package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Request wrapper for updating preferences.
 */
@Serializable
data class UpdatePreferencesRequest(
    val muted: Boolean,
)
