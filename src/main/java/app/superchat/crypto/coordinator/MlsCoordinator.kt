/*
 * Keeps one device's MLS group activation in step with a transactional vault that stores the
 * crypto session state and a coordinator state side by side: identity, rooms with their activation
 * id and last applied inbox sequence, and a pending device bundle. Every public operation runs
 * under one mutex, loads a fresh snapshot, validates it and commits a mutation whose expected
 * revision and operation id both come from that snapshot. Outgoing activation creates a group,
 * then adds targets one at a time in device-id order. Each add queues commit and welcome records
 * in the vault outbox, publishes them, then merges the pending commit. After that the inbox is
 * read until readiness can be confirmed. A failed commit closes the coordinator, and every public
 * method except close then throws.
 */
package app.superchat.crypto.coordinator

import app.superchat.crypto.vault.MlsOutboundKind
import app.superchat.crypto.vault.MlsOutboundRecord
import app.superchat.crypto.vault.MlsTransactionalVault
import app.superchat.crypto.vault.MlsVaultMutation
import app.superchat.crypto.vault.MlsVaultSnapshot
import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.MlsControlInboxPage
import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.MlsControlMessageKind
import app.superchat.messaging.PublishMlsControlMessageRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Instances come only from open, which restores the crypto session from the vault snapshot and
 * takes identity from the persisted coordinator state rather than from the caller.
 */
class MlsCoordinator private constructor(
    private val vault: MlsTransactionalVault,
    val identity: MlsCoordinatorIdentity,
    private val crypto: MlsCryptoSession,
    private val remote: MlsControlRemote,
) : AutoCloseable {
    /**
     * Serializes all public operations. The private Locked helpers assume it is already held, and
     * since kotlinx Mutex is not reentrant they must not be reached through another public method.
     */
    private val mutex = Mutex()
    /**
     * Set once by close and never reset. It is read without the mutex.
     */
    private var closed = false

    /**
     * Idempotent: if the room is already registered with the same activation id, the method
     * returns without committing. If the room is registered with a different id, it fails. The
     * return inside let leaves the whole method, because withLock is inline.
     */
    suspend fun registerActivation(roomId: String, activationId: String): Unit = mutex.withLock {
        requireOpen()
        requireResourceId(roomId, "mls_room_id_invalid")
        requireResourceId(activationId, "mls_activation_id_invalid")
        val snapshot = vault.load()
        val state = decodeState(snapshot.coordinatorState)
        require(state.identity == identity) { "mls_coordinator_identity_mismatch" }
        state.rooms[roomId]?.let {
            require(it.activationId == activationId) { "mls_activation_mismatch" }
            return
        }
        persistStateOnly(snapshot, state.copy(rooms = state.rooms + (roomId to RoomState(activationId))))
    }

    /**
     * The lifetime may be at most 90 days, which is 7,776,000 seconds. For example, created 0 and
     * expires 7,776,001 is rejected.
     */
    suspend fun prepareDeviceBundle(
        createdAtEpochSeconds: Long,
        expiresAtEpochSeconds: Long,
    ): PreparedDeviceBundle = mutex.withLock {
        requireOpen()
        require(createdAtEpochSeconds >= 0 && expiresAtEpochSeconds > createdAtEpochSeconds) {
            "mls_device_bundle_lifetime_invalid"
        }
        require(expiresAtEpochSeconds - createdAtEpochSeconds <= 90L * 24L * 60L * 60L) {
            "mls_device_bundle_lifetime_invalid"
        }
        val snapshot = vault.load()
        val state = decodeState(snapshot.coordinatorState)
        require(state.identity == identity) { "mls_coordinator_identity_mismatch" }
        // An unexpired pending bundle is returned again instead of generating a new key package.
        // With a pending bundle expiring at 1000, a call with createdAt 999 reuses it, while
        // createdAt 1000 generates a fresh one.
        val pending = state.pendingDeviceBundle
            ?.takeIf { it.expiresAtEpochSeconds > createdAtEpochSeconds }
        if (pending != null) return pending.toPublic()
        val mutation = crypto.generateKeyPackage()
        require(mutation.credential.isNotEmpty()) { "mls_device_credential_missing" }
        require(mutation.keyPackage.isNotEmpty()) { "mls_device_key_package_missing" }
        require(mutation.crypto.state.isNotEmpty()) { "mls_crypto_state_missing" }
        // The key package id uses the same next revision as the operation id. At vault revision 4
        // it becomes kp-5, committed under operation vault-5.
        val bundle = PendingDeviceBundle(
            keyPackageId = "kp-${snapshot.revision + 1}",
            credentialBase64Url = Base64Url.encode(mutation.credential),
            keyPackageBase64Url = Base64Url.encode(mutation.keyPackage),
            createdAtEpochSeconds = createdAtEpochSeconds,
            expiresAtEpochSeconds = expiresAtEpochSeconds,
        )
        // Persists the new crypto state and the pending bundle in one mutation, then confirms the
        // session's revision through commit.
        commit(
            MlsVaultMutation(
                expectedRevision = snapshot.revision,
                operationId = operationId(snapshot),
                newCryptoState = mutation.crypto.state,
                newCoordinatorState = encodeState(state.copy(pendingDeviceBundle = bundle)),
                outbound = emptyList(),
            ),
            mutation.crypto.revision,
        )
        bundle.toPublic()
    }

    /**
     * Clears the pending bundle only when the given bytes equal the decoded stored key package.
     * Both a missing bundle and a mismatch throw IllegalArgumentException.
     */
    suspend fun confirmDeviceBundlePublished(keyPackage: ByteArray) = mutex.withLock {
        requireOpen()
        val snapshot = vault.load()
        val state = decodeState(snapshot.coordinatorState)
        val pending = state.pendingDeviceBundle
            ?: throw IllegalArgumentException("mls_device_bundle_not_pending")
        require(Base64Url.decode(pending.keyPackageBase64Url).contentEquals(keyPackage)) {
            "mls_device_bundle_confirmation_mismatch"
        }
        persistStateOnly(snapshot, state.copy(pendingDeviceBundle = null))
    }

    /**
     * Accepts zero to 1000 targets. With zero targets the run creates the group, finds nothing
     * left to add, drains the outbox and goes straight to catch-up.
     */
    suspend fun orchestrateOutgoingActivation(
        roomId: String,
        activationId: String,
        targets: List<MlsActivationTarget>,
    ): Unit = mutex.withLock {
        requireOpen()
        requireResourceId(roomId, "mls_room_id_invalid")
        requireResourceId(activationId, "mls_activation_id_invalid")
        require(targets.size <= 1000) {
            "mls_activation_target_count_invalid"
        }
        require(targets.map { it.deviceId }.distinct().size == targets.size) {
            "mls_activation_target_duplicate"
        }
        targets.forEach { target ->
            require(DeviceIdPattern.matches(target.deviceId)) { "mls_activation_target_invalid" }
            require(target.deviceId != identity.deviceId) { "mls_activation_target_is_coordinator" }
            require(target.keyPackage.isNotEmpty()) { "mls_activation_key_package_missing" }
        }
        // Sorting by device id gives a stable order, so a resumed run can compare its list with
        // the one persisted when the group was created.
        val orderedTargets = targets.sortedBy { it.deviceId }
        val orderedIds = orderedTargets.map { it.deviceId }

        // Each pass persists one step and reloads the vault, so an interrupted run resumes where it stopped.
        while (true) {
            val snapshot = vault.load()
            val state = decodeState(snapshot.coordinatorState)
            require(state.identity == identity) { "mls_coordinator_identity_mismatch" }
            // An unregistered room is registered in its own commit, and the loop reloads before
            // doing anything else.
            val roomState = state.rooms[roomId] ?: run {
                val updated = state.copy(
                    rooms = state.rooms + (roomId to RoomState(activationId)),
                )
                persistStateOnly(snapshot, updated)
                continue
            }
            require(roomState.activationId == activationId) { "mls_activation_mismatch" }
            val active = roomState.outgoingActivation
            // Without an outgoing activation, the group is created and the ordered target ids are
            // stored together with the new crypto state.
            if (active == null) {
                val mutation = crypto.createGroup(roomId)
                val updatedRoom = roomState.copy(
                    outgoingActivation = OutgoingActivationState(orderedIds),
                )
                commitCryptoMutation(snapshot, state, roomId, updatedRoom, mutation)
                continue
            }
            // A resumed call must pass the same target set that was stored. Otherwise the run
            // aborts rather than mixing two target lists.
            require(active.targetDeviceIds == orderedIds) { "mls_activation_targets_changed" }
            require(active.nextTargetIndex in 0..orderedTargets.size) {
                "mls_activation_progress_invalid"
            }
            // In this phase the commit and welcome for the current target are already in the
            // outbox. They are published and acknowledged first. The vault is then reloaded,
            // because acknowledging may have moved the snapshot, and the merge commit must use a
            // current expected revision.
            if (active.phase == OutgoingActivationPhase.PENDING_MERGE) {
                drainOutboxLocked()
                val refreshed = vault.load()
                val refreshedState = decodeState(refreshed.coordinatorState)
                val refreshedRoom = requireNotNull(refreshedState.rooms[roomId])
                val refreshedActive = requireNotNull(refreshedRoom.outgoingActivation)
                require(refreshedActive.phase == OutgoingActivationPhase.PENDING_MERGE) {
                    "mls_activation_progress_invalid"
                }
                // Only after the merge is committed does the index advance and the phase return to
                // READY_TO_ADD. A crash before this point repeats the drain and merge on the next
                // run.
                val mutation = crypto.mergePendingCommit(roomId)
                val updatedRoom = refreshedRoom.copy(
                    outgoingActivation = refreshedActive.copy(
                        nextTargetIndex = refreshedActive.nextTargetIndex + 1,
                        phase = OutgoingActivationPhase.READY_TO_ADD,
                    ),
                )
                commitCryptoMutation(refreshed, refreshedState, roomId, updatedRoom, mutation)
                continue
            }
            // Once every target is added, any records still queued are published before leaving
            // the loop.
            if (active.nextTargetIndex == orderedTargets.size) {
                drainOutboxLocked()
                break
            }
            // The commit goes only to targets added earlier, and the welcome goes to the current
            // target. With ordered ids a, b, c and index 2, the commit goes to a and b and the
            // welcome to c. At index 0 there is no commit record.
            val target = orderedTargets[active.nextTargetIndex]
            val mutation = crypto.prepareAddMember(roomId, target.keyPackage)
            val operationId = operationId(snapshot)
            val previousIds = orderedIds.take(active.nextTargetIndex)
            // Both records share one operation id. At revision 7 their ids are vault-8-commit and
            // vault-8-welcome, so a drain publishes them together and acknowledges them once.
            val outbound = buildList {
                if (previousIds.isNotEmpty()) {
                    add(
                        MlsOutboundRecord(
                            outboundId = "$operationId-commit",
                            operationId = operationId,
                            roomId = roomId,
                            activationId = activationId,
                            kind = MlsOutboundKind.COMMIT,
                            recipientDeviceIds = previousIds,
                            payload = mutation.commit,
                        ),
                    )
                }
                add(
                    MlsOutboundRecord(
                        outboundId = "$operationId-welcome",
                        operationId = operationId,
                        roomId = roomId,
                        activationId = activationId,
                        kind = MlsOutboundKind.WELCOME,
                        recipientDeviceIds = listOf(target.deviceId),
                        payload = mutation.welcome,
                    ),
                )
            }
            // Only the phase changes here. The index stays on the current target until its merge
            // is committed.
            val updatedRoom = roomState.copy(
                outgoingActivation = active.copy(
                    phase = OutgoingActivationPhase.PENDING_MERGE,
                ),
            )
            commitCryptoMutation(
                snapshot,
                state,
                roomId,
                updatedRoom,
                mutation.crypto,
                outbound,
            )
        }
        // Runs once the activation loop has published everything, so readiness is reported only
        // after catching up on the room's inbox.
        catchUpLocked(roomId, activationId)
    }

    suspend fun drainOutbox(): Unit = mutex.withLock {
        requireOpen()
        drainOutboxLocked()
    }

    /**
     * Publishes leftover records first, then registers the room if it is absent, failing on a
     * different activation id, and then catches up.
     */
    suspend fun recover(roomId: String, activationId: String): Unit = mutex.withLock {
        requireOpen()
        requireResourceId(roomId, "mls_room_id_invalid")
        requireResourceId(activationId, "mls_activation_id_invalid")
        drainOutboxLocked()
        ensureActivationLocked(roomId, activationId)
        catchUpLocked(roomId, activationId)
    }

    /**
     * Idempotent and not under the mutex, because commit calls it while the lock is held.
     */
    override fun close() {
        if (!closed) {
            closed = true
            crypto.close()
        }
    }

    /**
     * Groups pending records by operation id in first-seen order. Each group is published in full
     * before that operation is acknowledged. If publishing throws, the operation stays pending,
     * and a later drain resends it with the same client control ids.
     */
    private suspend fun drainOutboxLocked() {
        var snapshot = vault.load()
        val operations = snapshot.pendingOutbound
            .map { it.operationId }
            .distinct()
        for (operationId in operations) {
            // Records are filtered from the latest snapshot, which is replaced after every
            // acknowledgement.
            snapshot.pendingOutbound
                .filter { it.operationId == operationId }
                .forEach { publish(it) }
            snapshot = vault.acknowledge(operationId)
        }
    }

    /**
     * A record without an activation id cannot be published. The outbound id is reused as the
     * client control id, so the server's echo can be matched to the record.
     */
    private suspend fun publish(record: MlsOutboundRecord) {
        val activationId = requireNotNull(record.activationId) {
            "mls_control_activation_missing"
        }
        val kind = record.kind.toControlKind()
        val payload = Base64Url.encode(record.payload)
        val request = PublishMlsControlMessageRequest(
            activationId = activationId,
            clientControlId = record.outboundId,
            senderDeviceId = identity.deviceId,
            recipientDeviceIds = record.recipientDeviceIds,
            kind = kind,
            mlsMessageBase64Url = payload,
        ).requireValid()
        val delivered = remote.publish(record.roomId, request)
        // Equal counts and equal recipient sets must both hold, so a reply missing a recipient or
        // adding an extra one fails.
        require(delivered.size == record.recipientDeviceIds.size) {
            "mls_control_delivery_count_mismatch"
        }
        require(delivered.map { it.recipientDeviceId }.toSet() ==
            record.recipientDeviceIds.toSet()
        ) { "mls_control_delivery_recipients_mismatch" }
        // Every delivered message must echo the request exactly, including the sender user taken
        // from this identity and the encoded payload.
        delivered.forEach { message ->
            require(message.roomId == record.roomId &&
                message.activationId == activationId &&
                message.clientControlId == record.outboundId &&
                message.senderUserId == identity.userId &&
                message.senderDeviceId == identity.deviceId &&
                message.kind == kind &&
                message.mlsMessageBase64Url == payload
            ) { "mls_control_delivery_mismatch" }
        }
    }

    /**
     * The same registration rule as registerActivation, for callers that already hold the mutex
     * and have validated the ids.
     */
    private suspend fun ensureActivationLocked(roomId: String, activationId: String) {
        val snapshot = vault.load()
        val state = decodeState(snapshot.coordinatorState)
        require(state.identity == identity) { "mls_coordinator_identity_mismatch" }
        state.rooms[roomId]?.let {
            require(it.activationId == activationId) { "mls_activation_mismatch" }
            return
        }
        persistStateOnly(
            snapshot,
            state.copy(rooms = state.rooms + (roomId to RoomState(activationId))),
        )
    }

    // Readiness is confirmed only after two consecutive empty, acknowledged inbox pages.
    private suspend fun catchUpLocked(roomId: String, activationId: String) {
        // The counter resets whenever a page carries messages. The sequence empty, messages,
        // empty, empty ends the loop after four inbox reads and three acknowledgements.
        var confirmations = 0
        while (confirmations < 2) {
            val beforeSnapshot = vault.load()
            val beforeState = decodeState(beforeSnapshot.coordinatorState)
            val beforeRoom = beforeState.rooms[roomId]
                ?: throw IllegalArgumentException("mls_activation_not_registered")
            require(beforeRoom.activationId == activationId) { "mls_activation_mismatch" }
            // Reads at most 100 messages after the last sequence persisted for this room.
            val page = remote.inbox(
                roomId = roomId,
                deviceId = identity.deviceId,
                afterSequence = beforeRoom.lastSequence,
                limit = 100,
            )
            // A server acknowledgement beyond the local sequence means the vault is behind what
            // was already acknowledged, so the loop stops rather than skipping messages.
            require(page.acknowledgedThrough <= beforeRoom.lastSequence) {
                "mls_server_ack_ahead_of_local_state"
            }
            validatePage(page, roomId, activationId, beforeRoom.lastSequence)
            // An empty page is acknowledged through the local sequence, and the reply must echo
            // the same device and sequence.
            if (page.messages.isEmpty()) {
                val acknowledgement = remote.acknowledge(
                    roomId,
                    AcknowledgeMlsControlRequest(identity.deviceId, beforeRoom.lastSequence),
                )
                require(acknowledgement.deviceId == identity.deviceId &&
                    acknowledgement.acknowledgedThrough == beforeRoom.lastSequence
                ) { "mls_control_ack_mismatch" }
                confirmations += 1
                continue
            }
            // Each message is applied and committed one by one, and each commit advances
            // lastSequence by one.
            page.messages.forEach { message -> applyIncoming(message) }
            confirmations = 0
        }
        // Readiness is reported with the sequence reloaded from the vault after all applied
        // messages.
        val finalSnapshot = vault.load()
        val finalState = decodeState(finalSnapshot.coordinatorState)
        val finalRoom = requireNotNull(finalState.rooms[roomId])
        remote.confirmReady(roomId, activationId, identity.deviceId, finalRoom.lastSequence)
    }

    /**
     * Messages must follow afterSequence with no gaps. With afterSequence 10 and messages 11, 12
     * and 13, the cursor must be 13. An empty page requires a cursor equal to afterSequence.
     */
    private fun validatePage(
        page: MlsControlInboxPage,
        roomId: String,
        activationId: String,
        afterSequence: Long,
    ) {
        var expectedSequence = afterSequence
        page.messages.forEach { message ->
            expectedSequence += 1L
            require(message.sequence == expectedSequence) { "mls_control_sequence_gap" }
            require(message.roomId == roomId) { "mls_control_room_mismatch" }
            require(message.activationId == activationId) {
                "mls_control_activation_mismatch"
            }
            require(message.recipientDeviceId == identity.deviceId) {
                "mls_control_recipient_mismatch"
            }
            require(message.senderDeviceId != identity.deviceId) {
                "mls_control_sender_is_recipient"
            }
            requireAccountId(message.senderUserId, "mls_sender_user_invalid")
            require(DeviceIdPattern.matches(message.senderDeviceId)) {
                "mls_sender_device_invalid"
            }
            require(ResourceIdPattern.matches(message.clientControlId)) {
                "mls_client_control_id_invalid"
            }
        }
        require(page.nextAfterSequence == expectedSequence) {
            "mls_control_page_cursor_mismatch"
        }
    }

    /**
     * The expected sender pairs this coordinator's tenant with the message's user and device, and
     * the crypto session checks the message against it.
     */
    private suspend fun applyIncoming(message: MlsControlMessageDto) {
        val senderIdentity = MlsCoordinatorIdentity(
            tenantId = identity.tenantId,
            userId = message.senderUserId,
            deviceId = message.senderDeviceId,
        )
        // The encoded length is bounded before decoding, so oversized payloads are never decoded.
        require(message.mlsMessageBase64Url.length in 22..1_400_000) {
            "mls_control_message_invalid"
        }
        val bytes = Base64Url.decode(message.mlsMessageBase64Url)
        val mutation = when (message.kind) {
            MlsControlMessageKind.WELCOME -> crypto.processWelcome(roomId = message.roomId,
                welcome = bytes, expectedSender = senderIdentity,
            )
            // Proposals and commits share the handshake path. The when covers every message kind.
            MlsControlMessageKind.PROPOSAL, MlsControlMessageKind.COMMIT ->
                crypto.processHandshake(
                    roomId = message.roomId, message = bytes, expectedSender = senderIdentity,
                )
        }
        require(mutation.state.isNotEmpty()) { "mls_crypto_state_missing" }
        // The vault is loaded only after crypto processing. The sequence is checked again against
        // the persisted room so that the new crypto state and lastSequence are committed together.
        val snapshot = vault.load()
        val state = decodeState(snapshot.coordinatorState)
        val room = state.rooms[message.roomId]
            ?: throw IllegalArgumentException("mls_activation_not_registered")
        require(room.activationId == message.activationId) {
            "mls_control_activation_mismatch"
        }
        require(message.sequence == room.lastSequence + 1L) {
            "mls_control_sequence_gap"
        }
        val nextState = state.copy(
            rooms = state.rooms + (message.roomId to room.copy(lastSequence = message.sequence)),
        )
        commit(
            MlsVaultMutation(
                expectedRevision = snapshot.revision,
                operationId = operationId(snapshot),
                newCryptoState = mutation.state,
                newCoordinatorState = encodeState(nextState),
                outbound = emptyList(),
            ),
            mutation.revision,
        )
    }

    /**
     * Carries the existing crypto state over unchanged and calls the vault directly. It therefore
     * neither confirms a crypto revision nor closes on failure.
     */
    private suspend fun persistStateOnly(before: MlsVaultSnapshot, state: CoordinatorState) {
        vault.commit(
            MlsVaultMutation(
                expectedRevision = before.revision,
                operationId = operationId(before),
                newCryptoState = before.cryptoState,
                newCoordinatorState = encodeState(state),
                outbound = emptyList(),
            ),
        )
    }

    /**
     * Replaces only this room's entry and attaches any outbound records to the same atomic
     * mutation.
     */
    private suspend fun commitCryptoMutation(
        before: MlsVaultSnapshot,
        state: CoordinatorState,
        roomId: String,
        room: RoomState,
        mutation: MlsCryptoMutation,
        outbound: List<MlsOutboundRecord> = emptyList(),
    ) {
        require(mutation.state.isNotEmpty()) { "mls_crypto_state_missing" }
        commit(
            MlsVaultMutation(
                expectedRevision = before.revision,
                operationId = operationId(before),
                newCryptoState = mutation.state,
                newCoordinatorState = encodeState(state.copy(rooms = state.rooms + (roomId to room))),
                outbound = outbound,
            ),
            mutation.revision,
        )
    }

    /**
     * The vault commit comes first, then the session is told which revision is persisted. A
     * failure in either step closes the coordinator and its crypto session, so work can only
     * continue through open, which restores crypto from the vault.
     */
    private suspend fun commit(mutation: MlsVaultMutation, expectedCryptoRevision: ULong) {
        try {
            vault.commit(mutation)
        } catch (error: Throwable) {
            close()
            throw error
        }
        try {
            crypto.confirmPersisted(expectedCryptoRevision)
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    /**
     * Throws IllegalStateException once closed.
     */
    private fun requireOpen() {
        check(!closed) { "mls_coordinator_closed" }
    }

    companion object {
        /**
         * Allowed only on a vault at revision 0 with both states empty. It writes the first state
         * under operation vault-1.
         */
        suspend fun initializeVault(
            vault: MlsTransactionalVault,
            identity: MlsCoordinatorIdentity,
            initialCryptoState: ByteArray,
        ) {
            require(initialCryptoState.isNotEmpty()) { "mls_crypto_state_missing" }
            val snapshot = vault.load()
            check(snapshot.revision == 0L && snapshot.cryptoState.isEmpty() &&
                snapshot.coordinatorState.isEmpty()
            ) { "mls_vault_already_initialized" }
            vault.commit(
                MlsVaultMutation(
                    expectedRevision = snapshot.revision,
                    operationId = operationId(snapshot),
                    newCryptoState = initialCryptoState,
                    newCoordinatorState = encodeState(CoordinatorState(identity = identity)),
                    outbound = emptyList(),
                ),
            )
        }

        /**
         * Both states must already exist, so initializeVault has to run first on a new vault.
         */
        suspend fun open(
            vault: MlsTransactionalVault,
            cryptoFactory: MlsCryptoFactory,
            remote: MlsControlRemote,
        ): MlsCoordinator {
            val snapshot = vault.load()
            require(snapshot.cryptoState.isNotEmpty()) { "mls_crypto_state_missing" }
            require(snapshot.coordinatorState.isNotEmpty()) {
                "mls_coordinator_state_missing"
            }
            val state = decodeState(snapshot.coordinatorState)
            return MlsCoordinator(
                vault = vault,
                identity = state.identity,
                crypto = cryptoFactory.restore(snapshot.cryptoState),
                remote = remote,
            )
        }

        /**
         * The operation id names the revision the commit will create, so revision 41 gives
         * vault-42. It refuses at Long.MAX_VALUE, where adding one would overflow.
         */
        private fun operationId(snapshot: MlsVaultSnapshot): String {
            require(snapshot.revision < Long.MAX_VALUE) { "mls_vault_revision_exhausted" }
            return "vault-${snapshot.revision + 1L}"
        }
    }
}
