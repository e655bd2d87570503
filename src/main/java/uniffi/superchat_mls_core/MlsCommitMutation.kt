/*
 * Bundles commit bytes and welcome bytes with the resulting state snapshot.
 */
package uniffi.superchat_mls_core

data class MlsCommitMutation (
    var commit: kotlin.ByteArray,
    var welcome: kotlin.ByteArray,
    var state: MlsStateSnapshot
) {
    companion object
}
