/*
 * Holds the input checks and kind mapping for the MLS coordinator. The id validators throw
 * IllegalArgumentException carrying the error code the caller passes in. Outbound MLS kinds are
 * translated into control-message kinds.
 */
package app.superchat.crypto.coordinator

import app.superchat.crypto.vault.MlsOutboundKind
import app.superchat.messaging.MlsControlMessageKind
import app.superchat.messaging.deviceIdPattern
import app.superchat.messaging.resourceIdPattern

/** The messaging API's id rules, so the coordinator accepts exactly the ids the server sends. */
internal val DeviceIdPattern = deviceIdPattern

/**
 * Refers to the same Regex object as the messaging layer, so the rules cannot drift apart.
 */
internal val ResourceIdPattern = resourceIdPattern

/**
 * Tenant and user ids come from the identity provider: any text of 1 to 256 characters with no
 * control characters.
 */
internal fun requireAccountId(value: String, error: String) {
    // Length counts UTF-16 chars, so a 300-character id fails; a whitespace-only id fails through
    // isNotBlank.
    require(value.isNotBlank() && value.length <= 256 && value.none(Char::isISOControl)) { error }
}

internal fun requireResourceId(value: String, error: String) {
    // Fails with the caller's error text whenever the id does not match the pattern.
    require(ResourceIdPattern.matches(value)) { error }
}

/**
 * Application messages are not control messages and have no control kind.
 */
internal fun MlsOutboundKind.toControlKind(): MlsControlMessageKind = when (this) {
    MlsOutboundKind.PROPOSAL -> MlsControlMessageKind.PROPOSAL
    MlsOutboundKind.COMMIT -> MlsControlMessageKind.COMMIT
    MlsOutboundKind.WELCOME -> MlsControlMessageKind.WELCOME
    // APPLICATION throws instead of mapping, so an application message can never be turned into a
    // control message.
    MlsOutboundKind.APPLICATION -> throw IllegalArgumentException("mls_control_kind_invalid")
}
