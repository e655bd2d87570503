/*
 * Pairs credential and key package bytes with the updated state snapshot.
 */
package uniffi.superchat_mls_core

data class MlsKeyPackageMutation (
    var credential: kotlin.ByteArray,
    var keyPackage: kotlin.ByteArray,
    var state: MlsStateSnapshot
) {
    companion object
}
