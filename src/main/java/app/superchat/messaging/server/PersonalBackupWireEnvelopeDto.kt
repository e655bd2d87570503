/*
 * Serializable wire envelope pairing a body with its manifest digest; the schema version defaults
 * to 1.
 */
package app.superchat.messaging.server

import kotlinx.serialization.Serializable

@Serializable
internal data class PersonalBackupWireEnvelopeDto(
    val schemaVersion: Int = 1,
    val manifestDigestSha256: String,
    val body: PersonalBackupWireBodyDto,
)
