/*
 * A credential and key package, bundled with a crypto state mutation.
 */
package app.superchat.crypto.coordinator

data class MlsKeyPackageMutation(
    val credential: ByteArray,
    val keyPackage: ByteArray,
    val crypto: MlsCryptoMutation,
)
