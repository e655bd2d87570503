/*
 * Carries a key package's identifier, credential and key package bytes, plus its creation and
 * expiry times in epoch seconds.
 */
package app.superchat.crypto.coordinator

data class PreparedDeviceBundle(
    val keyPackageId: String,
    val credential: ByteArray,
    val keyPackage: ByteArray,
    val createdAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
)
