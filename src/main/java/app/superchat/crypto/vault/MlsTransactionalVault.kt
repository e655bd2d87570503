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
            val existingOperationRequests =
                snapshot.pendingOutbound.filter { it.operationId == mutation.operationId }
            // An already applied operation is accepted only as an identical retry.
            if (mutation.operationId in snapshot.appliedOperationIds) {
                val isIdenticalRetry =
                    snapshot.cryptoState.contentEquals(mutation.newCryptoState) &&
                        snapshot.coordinatorState.contentEquals(mutation.newCoordinatorState) &&
                        existingOperationRequests.deepEquals(mutation.outbound)
                if (!isIdenticalRetry) throw MlsVaultConflictException("mls_vault_operation_id_conflict")
                return@withLock snapshot
            }
            // Optimistic concurrency: the caller must pass the revision it last read, so any
            // commit or acknowledgement in between makes this fail.
            if (snapshot.revision != mutation.expectedRevision) {
                throw MlsVaultConflictException("mls_vault_revision_conflict")
            }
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
            backend.writeAtomically(MlsVaultCodec.encode(committed))
            committed.deepCopy()
        }

    suspend fun acknowledge(operationId: String): MlsVaultSnapshot =
        mutex.withLock {
            operationId.requireResourceId("mls_operation_id_invalid")
            val snapshot = readSnapshot()
            val remaining = snapshot.pendingOutbound.filter { it.operationId != operationId }
            // An unknown or already acknowledged id changes nothing and keeps the revision.
            if (remaining.size == snapshot.pendingOutbound.size) return@withLock snapshot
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
     * With nothing stored yet, this is an empty state at revision 0, so the first commit must
     * expect 0.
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
