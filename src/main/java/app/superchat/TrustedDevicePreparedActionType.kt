/*
 * Names the two decisions a prepared trusted-device action can carry.
 */
package app.superchat

import kotlinx.serialization.Serializable

@Serializable
enum class TrustedDevicePreparedActionType {
    Approve,
    Deny,
}
