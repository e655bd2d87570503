/*
 * Turns the coordinator's identity, per-room state and pending device bundle into UTF-8 JSON bytes
 * and back. encodeState and decodeState form the round trip through vault storage.
 */
package app.superchat.crypto.coordinator

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Everything the coordinator keeps beside the crypto state, stored in the vault as JSON.
 */
@Serializable
internal data class CoordinatorState(
    val identity: MlsCoordinatorIdentity,
    val rooms: Map<String, RoomState> = emptyMap(),
    val pendingDeviceBundle: PendingDeviceBundle? = null,
)

/**
 * Uses the default Json configuration, so fields equal to their defaults are left out when
 * encoding and unknown keys make decoding throw.
 */
internal fun encodeState(state: CoordinatorState): ByteArray =
    Json.encodeToString(CoordinatorState.serializer(), state).encodeToByteArray()

/**
 * Malformed UTF-8 or JSON throws, and so do ids that fail the identity checks.
 */
internal fun decodeState(bytes: ByteArray): CoordinatorState =
    Json.decodeFromString(CoordinatorState.serializer(), bytes.decodeToString(throwOnInvalidSequence = true))
