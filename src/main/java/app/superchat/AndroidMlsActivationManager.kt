/*
 * Moves a room from standard messaging to MLS encryption for this device. start asks the server to
 * prepare activation with a fresh activation id; then start and synchronize both run
 * synchronizeLocked under one mutex, so only one activation step runs at a time in each manager. A
 * required device that is not the coordinator only recovers coordinator state for the activation
 * id. The coordinator claims key packages, checks that they cover exactly the expected devices,
 * runs the outgoing activation and asks the server to activate. The server's current view of the
 * room is returned when one is found.
 */
package app.superchat

import android.content.Context
import android.util.Base64

import app.superchat.crypto.coordinator.MlsActivationTarget
import app.superchat.crypto.coordinator.MlsCoordinatorIdentity
import app.superchat.messaging.client.MessagingRemoteException
import app.superchat.messaging.client.MessagingRestClient
import app.superchat.messaging.domain.ActivateEncryptionRequest
import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.E2eeActivationStateDto
import app.superchat.messaging.domain.PrepareEncryptionRequest
import app.superchat.messaging.domain.RoomDto

import java.util.UUID

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidMlsActivationManager(
    context: Context,
    private val rest: MessagingRestClient,
    private val identity: MlsCoordinatorIdentity,
    requireHardwareBackedKey: Boolean,
) {
    private val coordinators =
        AndroidMlsCoordinatorProvider(context, rest, requireHardwareBackedKey)
    private val mutex = Mutex()

    suspend fun start(room: RoomDto): RoomDto = mutex.withLock {
        // A failed check throws IllegalArgumentException carrying the quoted code, and the server
        // is not called.
        require(room.securityMode == ConversationSecurityDto.Standard) {
            "mls_room_already_encrypted"
        }
        require(room.e2eeActivationState == E2eeActivationStateDto.Standard) {
            "mls_room_activation_already_started"
        }
        val prepared = rest.prepareEncryption(
            room.id,
            PrepareEncryptionRequest(
                expectedActivationEpoch = room.securityActivationEpoch,
                coordinatorDeviceId = identity.deviceId,
                activationId = "android-${UUID.randomUUID()}",
            ),
        )
        synchronizeLocked(prepared)
    }

    suspend fun synchronize(room: RoomDto): RoomDto = mutex.withLock {
        synchronizeLocked(room)
    }

    private suspend fun synchronizeLocked(room: RoomDto): RoomDto {
        // Rooms that are not in the Preparing state need no local work and are returned unchanged.
        if (room.e2eeActivationState != E2eeActivationStateDto.Preparing) return room
        val preparation = requireNotNull(room.e2eePreparation) {
            "mls_preparation_missing"
        }
        // Devices outside the required list take no part and leave the room unchanged.
        if (identity.deviceId !in preparation.requiredDeviceIds) return room
        coordinators.ensureInitialized(identity)
        coordinators.open(identity).use { coordinator ->
            if (preparation.coordinatorDeviceId != identity.deviceId) {
                // return@use leaves only the lambda, so control reaches the room refresh at the
                // end.
                coordinator.recover(room.id, preparation.activationId)
                return@use
            }

            val claimed = rest.claimRoomKeyPackages(
                roomId = room.id,
                requesterDeviceId = identity.deviceId,
                claimId = preparation.activationId,
            )
            // Example: required [c, self, a] gives the expected list [a, c]; a claim that returns
            // only [a], or [a, b], fails the check below.
            val expected = preparation.requiredDeviceIds
                .filterNot { it == identity.deviceId }
                .sorted()
            require(claimed.bundles.map { it.deviceId }.sorted() == expected) {
                "mls_claimed_devices_changed"
            }
            coordinator.orchestrateOutgoingActivation(
                roomId = room.id,
                activationId = preparation.activationId,
                targets = claimed.bundles.map { bundle ->
                    MlsActivationTarget(
                        deviceId = bundle.deviceId,
                        keyPackage = bundle.keyPackageBase64Url.decoded(),
                    )
                },
            )
            // This return leaves synchronizeLocked from inside the inline use block, after the
            // coordinator is closed.
            return try {
                rest.activateEncryption(
                    room.id,
                    ActivateEncryptionRequest(
                        activationId = preparation.activationId,
                        coordinatorDeviceId = identity.deviceId,
                        expectedActivationEpoch = preparation.expectedActivationEpoch,
                    ),
                )
            } catch (error: MessagingRemoteException) {
                // Other devices are not ready yet: return the current server view of the room.
                if (error.code != "messaging_e2ee_devices_not_ready") throw error
                rest.rooms().rooms.firstOrNull { it.id == room.id } ?: room
            }
        }
        // Reached after recovery; if the room is missing from the server list, the input room is
        // returned.
        return rest.rooms().rooms.firstOrNull { it.id == room.id } ?: room
    }
}

/**
 * Decodes URL-safe Base64 without padding or line wraps, as used for the claimed key packages.
 */
private fun String.decoded(): ByteArray =
    Base64.decode(this, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
