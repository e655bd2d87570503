// Part of the messaging server stand-in (stubs/) for tests and the start command: the E2EE relay (key packages, MLS control inbox, room activation).
package app.superchat.stubs

import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.ClaimKeyPackagesRequest
import app.superchat.messaging.ClaimedKeyPackagesResponse
import app.superchat.messaging.MlsControlAcknowledgementDto
import app.superchat.messaging.MlsControlInboxPage
import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.PublishMlsControlMessageRequest
import app.superchat.messaging.domain.AbortEncryptionPreparationRequest
import app.superchat.messaging.domain.ActivateEncryptionRequest
import app.superchat.messaging.domain.ConfirmEncryptionReadyRequest
import app.superchat.messaging.domain.ConversationSecurityDto
import app.superchat.messaging.domain.DisappearingMessagePolicyDto
import app.superchat.messaging.domain.E2eeActivationStateDto
import app.superchat.messaging.domain.E2eePreparationDto
import app.superchat.messaging.domain.PrepareEncryptionRequest
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.resourceIdPattern
import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route

/** The active devices of every member: all of them must take part in the room's MLS group. */
private fun StandIn.roomDevices(room: Room): List<Device> =
    devices.values.filter { it.userId in room.members && it.active }

private fun StandIn.ownDevice(u: User, deviceId: String): Device =
    devices[deviceId]?.takeIf { it.userId == u.id && it.active } ?: forbidden("messaging_e2ee_device_not_owned")

private fun StandIn.preparation(room: Room, activationId: String?): E2eePreparationDto {
    val preparation = room.preparation ?: conflict("messaging_e2ee_not_preparing")
    if (activationId != null && activationId != preparation.activationId) conflict("messaging_e2ee_activation_mismatch")
    return preparation
}

private fun StandIn.changed(room: Room, u: User): RoomDto {
    roomChanged(room)
    return roomDto(room, u.id)
}

internal fun Route.e2eeRoutes(s: StandIn) {
    // Each other device of the room gives up one key package; the same claimId returns the same bundles.
    api(s, HttpMethod.Post, "/chats/{roomId}/key-packages/claim") { u ->
        val request = body<ClaimKeyPackagesRequest>().requireValid()
        s.locked {
            val room = s.room(path("roomId"), u)
            s.ownDevice(u, request.requesterDeviceId)
            room.claims[request.claimId]?.let { return@locked ClaimedKeyPackagesResponse(request.claimId, it) }
            val targets = room.preparation?.requiredDeviceIds?.map { id -> s.devices[id]?.takeIf { it.active } ?: conflict("messaging_e2ee_devices_not_ready") }
                ?: s.roomDevices(room)
            val others = targets.filter { it.bundle.deviceId != request.requesterDeviceId }
            if (others.any { it.keyPackages.isEmpty() }) conflict("messaging_e2ee_key_packages_exhausted")
            val bundles = others.map { it.keyPackages.removeFirst() }
            room.claims[request.claimId] = bundles
            ClaimedKeyPackagesResponse(request.claimId, bundles)
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/security/e2ee/prepare") { u ->
        val request = body<PrepareEncryptionRequest>()
        request.activationId?.let { require(resourceIdPattern.matches(it)) { "messaging_e2ee_activation_id_invalid" } }
        s.locked {
            val room = s.room(path("roomId"), u)
            room.preparation?.let { current ->
                if (current.activationId == request.activationId) return@locked s.roomDto(room, u.id)
                conflict("messaging_e2ee_preparation_in_progress")
            }
            if (room.activation == E2eeActivationStateDto.Active) conflict("messaging_e2ee_already_active")
            if (request.expectedActivationEpoch != room.epoch) conflict("messaging_e2ee_epoch_conflict")
            s.ownDevice(u, request.coordinatorDeviceId)
            val required = s.roomDevices(room)
            if (room.members.keys.any { member -> required.none { it.userId == member } }) conflict("messaging_e2ee_devices_not_ready")
            room.preparation = E2eePreparationDto(
                activationId = request.activationId ?: newId("act"),
                coordinatorDeviceId = request.coordinatorDeviceId,
                expectedActivationEpoch = room.epoch,
                requiredDeviceIds = required.map { it.bundle.deviceId },
                readyDeviceIds = listOf(request.coordinatorDeviceId),
            )
            room.activation = E2eeActivationStateDto.Preparing
            s.changed(room, u)
        }
    }

    // A device is ready once it has acknowledged its control inbox through the sequence it names.
    api(s, HttpMethod.Post, "/chats/{roomId}/security/e2ee/ready") { u ->
        val request = body<ConfirmEncryptionReadyRequest>()
        s.locked {
            val room = s.room(path("roomId"), u)
            val preparation = s.preparation(room, request.activationId)
            s.ownDevice(u, request.deviceId)
            if (request.deviceId !in preparation.requiredDeviceIds) forbidden("messaging_e2ee_device_not_required")
            if ((room.acks[request.deviceId] ?: 0L) < request.acknowledgedThroughSequence) conflict("messaging_e2ee_control_not_acknowledged")
            if (request.deviceId !in preparation.readyDeviceIds) {
                room.preparation = preparation.copy(readyDeviceIds = preparation.readyDeviceIds + request.deviceId)
            }
            s.changed(room, u)
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/security/e2ee/activate") { u ->
        val request = optionalBody<ActivateEncryptionRequest>()
        s.locked {
            val room = s.room(path("roomId"), u)
            val preparation = s.preparation(room, request?.activationId)
            s.ownDevice(u, preparation.coordinatorDeviceId)
            if (request != null && (request.coordinatorDeviceId != preparation.coordinatorDeviceId || request.expectedActivationEpoch != preparation.expectedActivationEpoch)) {
                conflict("messaging_e2ee_epoch_conflict")
            }
            if (!preparation.readyDeviceIds.containsAll(preparation.requiredDeviceIds)) conflict("messaging_e2ee_devices_not_ready")
            room.security = ConversationSecurityDto.EndToEndEncrypted
            room.epoch = preparation.expectedActivationEpoch + 1
            room.activation = E2eeActivationStateDto.Active
            room.preparation = null
            // Disappearing messages are for standard rooms only.
            room.disappearing = DisappearingMessagePolicyDto()
            s.changed(room, u)
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/security/e2ee/abort") { u ->
        val request = optionalBody<AbortEncryptionPreparationRequest>()
        s.locked {
            val room = s.room(path("roomId"), u)
            val preparation = s.preparation(room, request?.activationId)
            s.ownDevice(u, request?.coordinatorDeviceId ?: preparation.coordinatorDeviceId)
            if (request != null && request.coordinatorDeviceId != preparation.coordinatorDeviceId) conflict("messaging_e2ee_activation_mismatch")
            room.preparation = null
            room.activation = if (room.security == ConversationSecurityDto.EndToEndEncrypted) E2eeActivationStateDto.Active else E2eeActivationStateDto.Standard
            s.changed(room, u)
        }
    }

    // One copy per recipient device, numbered in the room's control sequence; a repeated clientControlId replays.
    api(s, HttpMethod.Post, "/chats/{roomId}/security/e2ee/control") { u ->
        val request = body<PublishMlsControlMessageRequest>().requireValid()
        s.locked {
            val room = s.room(path("roomId"), u)
            s.ownDevice(u, request.senderDeviceId)
            room.controlReplays[request.clientControlId]?.let { return@locked it }
            val recipients = s.roomDevices(room).map { it.bundle.deviceId }.toSet()
            if (!recipients.containsAll(request.recipientDeviceIds)) invalid("mls_recipient_device_invalid")
            val createdAt = isoNow()
            val published = request.recipientDeviceIds.map { recipient ->
                MlsControlMessageDto(
                    ++room.controlSeq, room.id, request.activationId, request.clientControlId, u.id, request.senderDeviceId,
                    recipient, request.kind, request.mlsMessageBase64Url, createdAt,
                )
            }
            room.controls += published
            room.controlReplays[request.clientControlId] = published
            published
        }
    }

    api(s, HttpMethod.Get, "/chats/{roomId}/security/e2ee/control") { u ->
        val deviceId = query("deviceId") ?: invalid("mls_recipient_device_invalid")
        val after = query("afterSequence")?.toLongOrNull()?.takeIf { it >= 0 } ?: 0L
        val limit = limit(100, 200)
        s.locked {
            val room = s.room(path("roomId"), u)
            s.ownDevice(u, deviceId)
            val page = room.controls.filter { it.recipientDeviceId == deviceId && it.sequence > after }.take(limit)
            MlsControlInboxPage(page, page.lastOrNull()?.sequence ?: after, room.acks[deviceId] ?: 0L)
        }
    }

    api(s, HttpMethod.Post, "/chats/{roomId}/security/e2ee/control/ack") { u ->
        val request = body<AcknowledgeMlsControlRequest>().requireValid()
        s.locked {
            val room = s.room(path("roomId"), u)
            s.ownDevice(u, request.deviceId)
            if (request.throughSequence > room.controlSeq) invalid("mls_ack_sequence_invalid")
            val through = maxOf(room.acks[request.deviceId] ?: 0L, request.throughSequence)
            room.acks[request.deviceId] = through
            room.controls.removeAll { it.recipientDeviceId == request.deviceId && it.sequence <= through }
            MlsControlAcknowledgementDto(request.deviceId, through)
        }
    }
}
