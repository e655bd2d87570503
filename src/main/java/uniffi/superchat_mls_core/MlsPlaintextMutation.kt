/*
 * Returns plaintext and authenticated data bytes together with the updated state.
 */
package uniffi.superchat_mls_core

data class MlsPlaintextMutation (
    var plaintext: kotlin.ByteArray,
    var authenticatedData: kotlin.ByteArray,
    var state: MlsStateSnapshot
) {
    companion object
}
