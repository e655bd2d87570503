/*
 * Loads, saves and clears client approval state; save and clear each return a Boolean.
 */
package app.superchat

internal interface TrustedDeviceApprovalStateStore {
    fun load(): TrustedDeviceApprovalClientState
    fun save(state: TrustedDeviceApprovalClientState): Boolean
    fun clear(): Boolean
}
