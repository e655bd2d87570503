package app.superchat.crypto.coordinator

import app.superchat.crypto.vault.MlsOutboundKind
import app.superchat.messaging.MlsControlMessageKind

/** Device ids: 8 to 128 characters, starting with a letter or digit. */
internal val DeviceIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{7,127}$")

/** The vault's id rule: 1 to 128 ASCII letters, digits or any of `._:-`. */
internal val ResourceIdPattern = Regex("^[A-Za-z0-9._:-]{1,128}$")

/**
 * Tenant and user ids come from the identity provider: any text of 1 to 256 characters with no
 * control characters.
 */
internal fun requireAccountId(value: String, error: String) {
    require(value.isNotBlank() && value.length <= 256 && value.none(Char::isISOControl)) { error }
}

internal fun requireResourceId(value: String, error: String) {
    require(ResourceIdPattern.matches(value)) { error }
}

/**
 * Application messages are not control messages and have no control kind.
 */
internal fun MlsOutboundKind.toControlKind(): MlsControlMessageKind = when (this) {
    MlsOutboundKind.PROPOSAL -> MlsControlMessageKind.PROPOSAL
    MlsOutboundKind.COMMIT -> MlsControlMessageKind.COMMIT
    MlsOutboundKind.WELCOME -> MlsControlMessageKind.WELCOME
    MlsOutboundKind.APPLICATION -> throw IllegalArgumentException("mls_control_kind_invalid")
}
