/*
 * Converts coordinator types to and from the native MLS bindings: an identity is copied field by
 * field, and a state snapshot becomes a mutation holding its revision and bytes with null as the
 * third value.
 */
package app.superchat

import app.superchat.crypto.coordinator.MlsCoordinatorIdentity
import app.superchat.crypto.coordinator.MlsCryptoMutation
import uniffi.superchat_mls_core.MlsDeviceIdentity
import uniffi.superchat_mls_core.MlsStateSnapshot

internal fun MlsCoordinatorIdentity.toNative(): MlsDeviceIdentity = MlsDeviceIdentity(
    tenantId = tenantId,
    userId = userId,
    deviceId = deviceId,
)

internal fun MlsStateSnapshot.toCoordinatorMutation(): MlsCryptoMutation = MlsCryptoMutation(
    revision,
    bytes,
    null,
)
