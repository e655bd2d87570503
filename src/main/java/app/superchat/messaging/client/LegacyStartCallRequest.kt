/*
 * Defines a kotlinx-serializable payload holding one CallMedia value, visible only inside its
 * module.
 */
package app.superchat.messaging.client

import app.superchat.messaging.domain.CallMedia
import kotlinx.serialization.Serializable

@Serializable
internal data class LegacyStartCallRequest(
    val media: CallMedia
)
