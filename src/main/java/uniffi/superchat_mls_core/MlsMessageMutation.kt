/*
 * Pairs one message's bytes with the state snapshot after producing it.
 */
package uniffi.superchat_mls_core

data class MlsMessageMutation (
    var message: kotlin.ByteArray,
    var state: MlsStateSnapshot
) {
    companion object
}
