/*
 * Keeps one persisted snapshot of MLS crypto state, coordinator state, pending outbound records
 * and recent operation ids, which is read from and written whole to a backend through
 * MlsVaultCodec. Every public call holds one mutex while it reads the current snapshot and then
 * either returns it or writes a new revision atomically, so calls on one vault instance never
 * interleave. commit applies a validated mutation under an optimistic revision check and accepts a
 * repeated operation id only as an identical retry. acknowledge drops the pending outbound records
 * of one operation.
 */
package app.superchat.crypto.vault

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MlsTransactionalVault(
    private val backend: MlsVaultBackend,
) {
    private val mutex = Mutex()

    suspend fun load(): MlsVaultSnapshot = mutex.withLock { readSnapshot() }

    suspend fun commit(mutation: MlsVaultMutation): MlsVaultSnapshot =
        mutex.withLock {
            mutation.requireValid()
            val snapshot = readSnapshot()
            // These are the records already queued under this id, used to recognise a retry.
            val existingOperationRequests =
                snapshot.pendingOutbound.filter { it.operationId == mutation.operationId }
            // An already applied operation is accepted only as an identical retry.
            if (mutation.operationId in snapshot.appliedOperationIds) {
                // The comparison is against the current state, not the state right after the first
                // commit. Once a later commit or an acknowledge of this operation has changed the
                // snapshot, the same retry is rejected as a conflict.
                val isIdenticalRetry =
                    snapshot.cryptoState.contentEquals(mutation.newCryptoState) &&
                        snapshot.coordinatorState.contentEquals(mutation.newCoordinatorState) &&
                        existingOperationRequests.deepEquals(mutation.outbound)
                if (!isIdenticalRetry) throw MlsVaultConflictException("mls_vault_operation_id_conflict")
                // No write and no revision bump happen here, and the retry's expectedRevision is
                // never checked.
                return@withLock snapshot
            }
            // For example, if the stored revision is 5, a mutation expecting 4 throws, while one
            // expecting 5 is committed as revision 6.
            if (snapshot.revision != mutation.expectedRevision) {
                throw MlsVaultConflictException("mls_vault_revision_conflict")
            }
            // The outbound records are appended, so earlier operations stay pending. Applied ids
            // are deduplicated and trimmed to the newest 2048. An id trimmed away is no longer
            // treated as applied, so a late retry of it must pass the revision check.
            val committed =
                MlsVaultSnapshot(
                    revision = snapshot.revision + 1,
                    cryptoState = mutation.newCryptoState.copyOf(),
                    coordinatorState = mutation.newCoordinatorState.copyOf(),
                    pendingOutbound = snapshot.pendingOutbound + mutation.outbound.deepCopy(),
                    appliedOperationIds =
                        (snapshot.appliedOperationIds + mutation.operationId)
                            .distinct()
                            .takeLast(MaxAppliedOperationIds),
                )
            // The snapshot is encoded and written before it is returned. If the write throws,
            // callers get no new snapshot.
            backend.writeAtomically(MlsVaultCodec.encode(committed))
            committed.deepCopy()
        }

    suspend fun acknowledge(operationId: String): MlsVaultSnapshot =
        mutex.withLock {
            // The id is validated before any read.
            operationId.requireResourceId("mls_operation_id_invalid")
            val snapshot = readSnapshot()
            val remaining = snapshot.pendingOutbound.filter { it.operationId != operationId }
            // If no record carries this id, the snapshot is returned without a write, so a
            // repeated or unknown acknowledge has no effect.
            if (remaining.size == snapshot.pendingOutbound.size) return@withLock snapshot
            // appliedOperationIds is kept as is, so the acknowledged id still counts as applied.
            val updated =
                snapshot.copy(
                    revision = snapshot.revision + 1,
                    cryptoState = snapshot.cryptoState.copyOf(),
                    coordinatorState = snapshot.coordinatorState.copyOf(),
                    pendingOutbound = remaining.deepCopy(),
                )
            backend.writeAtomically(MlsVaultCodec.encode(updated))
            updated.deepCopy()
        }

    /**
     * When the backend has no data, this yields an empty revision-0 snapshot, so the first commit
     * must expect revision 0.
     */
    private suspend fun readSnapshot(): MlsVaultSnapshot =
        backend.read()?.let(MlsVaultCodec::decode)
            ?: MlsVaultSnapshot(
                revision = 0L,
                cryptoState = ByteArray(0),
                coordinatorState = ByteArray(0),
                pendingOutbound = emptyList(),
            )

    private companion object {
        const val MaxAppliedOperationIds = 2048
    }
}

/**
 * All limits are checked before the snapshot is read.
 */
private fun MlsVaultMutation.requireValid() {
    require(expectedRevision >= 0L) { "mls_vault_revision_invalid" }
    operationId.requireResourceId("mls_operation_id_invalid")
    // The crypto state is capped at 64 MiB and the coordinator state at 1 MiB.
    require(newCryptoState.size <= 64 * 1024 * 1024) { "mls_vault_state_too_large" }
    require(newCoordinatorState.size <= 1024 * 1024) {
        "mls_vault_coordinator_state_too_large"
    }
    outbound.forEach { record ->
        require(record.operationId == operationId) { "mls_vault_operation_mismatch" }
    }
    // Outbound ids must be unique within one mutation; they are not checked against records
    // already pending.
    require(outbound.map { it.outboundId }.distinct().size == outbound.size) {
        "mls_vault_outbound_id_duplicate"
    }
    outbound.forEach { it.requireValid() }
}

internal fun MlsOutboundRecord.requireValid() {
    outboundId.requireResourceId("mls_outbound_id_invalid")
    operationId.requireResourceId("mls_operation_id_invalid")
    roomId.requireResourceId("mls_room_id_invalid")
    activationId?.requireResourceId("mls_activation_id_invalid")
    require(recipientDeviceIds.size <= 1_000) {
        "mls_vault_recipient_count_invalid"
    }
    require(recipientDeviceIds.distinct().size == recipientDeviceIds.size) {
        "mls_vault_recipient_duplicate"
    }
    recipientDeviceIds.forEach { it.requireResourceId("mls_recipient_device_invalid") }
    // An empty payload is rejected, as is one over 1,400,000 bytes.
    require(payload.size in 1..1400_000) {
        "mls_vault_payload_invalid"
    }
}

/** Ids are 1 to 128 ASCII letters, digits or any of `._:-`. */
internal fun String.requireResourceId(error: String) {
    require(length in 1..128 && all { character ->
        character in 'a'..'z' || character in 'A'..'Z' ||
            character in '0'..'9' || character in "._:-"
    }) { error }
}

/**
 * Only the payload array is copied; the other fields are carried over as they are.
 */
private fun List<MlsOutboundRecord>.deepCopy(): List<MlsOutboundRecord> = map { record ->
    record.copy(payload = record.payload.copyOf())
}

private fun MlsVaultSnapshot.deepCopy(): MlsVaultSnapshot = MlsVaultSnapshot(
    revision = revision,
    cryptoState = cryptoState.copyOf(),
    coordinatorState = coordinatorState.copyOf(),
    pendingOutbound = pendingOutbound.deepCopy(),
    appliedOperationIds = appliedOperationIds.toList(),
)

/**
 * The lists are compared pairwise in order, so the same records in another order are not equal.
 */
internal fun List<MlsOutboundRecord>.deepEquals(other: List<MlsOutboundRecord>): Boolean =
    size == other.size && zip(other).all { (left, right) ->
        left.outboundId == right.outboundId &&
            left.operationId == right.operationId &&
            left.roomId == right.roomId &&
            left.activationId == right.activationId &&
            left.kind == right.kind &&
            left.recipientDeviceIds == right.recipientDeviceIds &&
            left.payload.contentEquals(right.payload)
    }
