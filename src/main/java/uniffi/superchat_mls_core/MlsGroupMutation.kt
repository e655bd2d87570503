/*
 * Carries only the updated state snapshot after a group change.
 */
package uniffi.superchat_mls_core

data class MlsGroupMutation (
    var state: MlsStateSnapshot
) {
    companion object
}
