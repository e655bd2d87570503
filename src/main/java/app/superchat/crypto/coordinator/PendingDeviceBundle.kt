/*
 * Holds a prepared device bundle in serializable form, with its binary credential and key package
 * kept as Base64Url text.
 */
package app.superchat.crypto.coordinator

import kotlinx.serialization.Serializable

@Serializable
internal data class PendingDeviceBundle(
    val keyPackageId: String,
    val credentialBase64Url: String,
    val keyPackageBase64Url: String,
    val createdAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
) {
    /**
     * Decodes both Base64Url strings back to bytes, while the id and both epoch-second timestamps
     * are copied across unchanged.
     */
    fun toPublic(): PreparedDeviceBundle = PreparedDeviceBundle(
        keyPackageId = keyPackageId,
        credential = Base64Url.decode(credentialBase64Url),
        keyPackage = Base64Url.decode(keyPackageBase64Url),
        createdAtEpochSeconds = createdAtEpochSeconds,
        expiresAtEpochSeconds = expiresAtEpochSeconds,
    )
}
