/*
 * Pairs a revision number with state bytes; generated equals compares the array references.
 */
package uniffi.superchat_mls_core

data class MlsStateSnapshot (
    var revision: kotlin.ULong,
    var bytes: kotlin.ByteArray
) {
    companion object
}
