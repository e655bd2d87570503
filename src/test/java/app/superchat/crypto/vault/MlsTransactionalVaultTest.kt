/*
 * Tests MlsTransactionalVault and MlsVaultCodec: optimistic commits against a revision, idempotent
 * retries keyed by operation id, acknowledgement of outbound records, input validation, and the
 * binary format with its version handling and size caps. Each commit names the revision it was
 * based on. The vault refuses stale revisions and remembers which operation ids it has applied.
 * MemoryBackend counts its writes, which lets the tests show that a refused or repeated call
 * stored nothing.
 */
package app.superchat.crypto.vault

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MlsTransactionalVaultTest {
    private class MemoryBackend : MlsVaultBackend {
        var stored: ByteArray? = null
        /**
         * Lets tests show that refused or repeated operations never reach storage.
         */
        var writes = 0

        override suspend fun read(): ByteArray? = stored?.copyOf()

        override suspend fun writeAtomically(value: ByteArray) {
            stored = value.copyOf()
            writes += 1
        }
    }

    private val backend = MemoryBackend()
    private val vault = MlsTransactionalVault(backend)

    /**
     * The defaults give a one-recipient welcome whose outbound id is the operation id plus
     * -welcome, for example vault-1-welcome.
     */
    private fun record(
        operationId: String,
        outboundId: String = "$operationId-welcome",
        payload: ByteArray = byteArrayOf(1, 2, 3),
        recipients: List<String> = listOf("android-peer"),
    ) = MlsOutboundRecord(outboundId, operationId, "room-1", "activation-1", MlsOutboundKind.WELCOME, recipients, payload)

    /**
     * The same single byte fills both state arguments, so each revision's state can be recognised
     * by its value.
     */
    private fun mutation(revision: Long, operationId: String, state: Byte, outbound: List<MlsOutboundRecord> = emptyList()) =
        MlsVaultMutation(revision, operationId, byteArrayOf(state), byteArrayOf(state), outbound)

    private fun failure(block: suspend () -> Unit): String? =
        assertThrows(RuntimeException::class.java) { runBlocking { block() } }.message

    @Test
    fun commitsOnlyAgainstTheRevisionLastRead() = runBlocking {
        assertEquals(0L, vault.load().revision)
        // A commit based on revision 0 produces revision 1.
        assertEquals(1L, vault.commit(mutation(0, "vault-1", 1)).revision)
        // Revision 0 is now stale, so a second commit based on it conflicts.
        assertEquals("mls_vault_revision_conflict", failure { vault.commit(mutation(0, "vault-2", 2)) })
        // A fresh vault over the same backend reads back what was committed.
        val reopened = MlsTransactionalVault(backend).load()
        assertEquals(1L, reopened.revision)
        assertArrayEquals(byteArrayOf(1), reopened.cryptoState)
        assertEquals(listOf("vault-1"), reopened.appliedOperationIds)
    }

    @Test
    fun anAppliedOperationIdAcceptsOnlyAnIdenticalRetry() = runBlocking {
        val first = mutation(0, "vault-1", 1, listOf(record("vault-1")))
        vault.commit(first)
        // Equal content in new arrays is the same operation: nothing is written again.
        val retried = vault.commit(mutation(0, "vault-1", 1, listOf(record("vault-1", payload = byteArrayOf(1, 2, 3)))))
        // The retry returns the existing revision 1, and the write count stays at 1.
        assertEquals(1L, retried.revision)
        assertEquals(1, backend.writes)
        // Reusing the same id with different state, based on a later revision, is a conflict.
        assertEquals("mls_vault_operation_id_conflict", failure { vault.commit(mutation(1, "vault-1", 9)) })
        // Reusing the same id with a different payload also conflicts, because array contents are
        // compared.
        assertEquals(
            "mls_vault_operation_id_conflict",
            failure { vault.commit(mutation(0, "vault-1", 1, listOf(record("vault-1", payload = byteArrayOf(7))))) },
        )
    }

    @Test
    fun acknowledgeDropsOneOperationsRecordsOnce() = runBlocking {
        // vault-1 holds two records at revision 1, and vault-2 adds one more at revision 2.
        vault.commit(mutation(0, "vault-1", 1, listOf(record("vault-1", "vault-1-commit"), record("vault-1"))))
        vault.commit(mutation(1, "vault-2", 2, listOf(record("vault-2"))))
        val acknowledged = vault.acknowledge("vault-1")
        // The acknowledgement itself is written as revision 3.
        assertEquals(3L, acknowledged.revision)
        assertEquals(listOf("vault-2-welcome"), acknowledged.pendingOutbound.map { it.outboundId })
        // The crypto state is still vault-2's byte 2, so acknowledging touches only the outbox.
        assertArrayEquals(byteArrayOf(2), acknowledged.cryptoState)
        // Acknowledging again changes nothing and writes nothing.
        assertEquals(3L, vault.acknowledge("vault-1").revision)
        // Three writes in total: the two commits and the first acknowledgement.
        assertEquals(3, backend.writes)
        // An id containing a space is rejected, just as it is in commit.
        assertEquals("mls_operation_id_invalid", failure { vault.acknowledge("bad id") })
    }

    @Test
    fun malformedMutationsAreRefusedBeforeAnyWrite() {
        // Each of these mutations breaks one rule, and each is named by its own error message.
        assertEquals("mls_vault_revision_invalid", failure { vault.commit(mutation(-1, "vault-1", 1)) })
        assertEquals("mls_operation_id_invalid", failure { vault.commit(mutation(0, "vault 1", 1)) })
        assertEquals(
            "mls_vault_operation_mismatch",
            failure { vault.commit(mutation(0, "vault-1", 1, listOf(record("vault-9")))) },
        )
        assertEquals(
            "mls_vault_outbound_id_duplicate",
            failure { vault.commit(mutation(0, "vault-1", 1, listOf(record("vault-1"), record("vault-1")))) },
        )
        assertEquals(
            "mls_vault_recipient_duplicate",
            failure { vault.commit(mutation(0, "vault-1", 1, listOf(record("vault-1", recipients = listOf("a-1", "a-1"))))) },
        )
        assertEquals(
            "mls_vault_payload_invalid",
            failure { vault.commit(mutation(0, "vault-1", 1, listOf(record("vault-1", payload = ByteArray(0))))) },
        )
        // None of the six refusals wrote anything.
        assertEquals(0, backend.writes)
    }

    @Test
    fun codecRoundTripsAndRefusesDamagedInput() {
        // Mixes a commit with no activation id and a welcome that has one, so both optional forms
        // go through the codec.
        val snapshot = MlsVaultSnapshot(
            revision = 7,
            cryptoState = byteArrayOf(1, 2),
            coordinatorState = byteArrayOf(3),
            pendingOutbound = listOf(
                record("vault-7", "vault-7-commit").copy(kind = MlsOutboundKind.COMMIT, activationId = null),
                record("vault-7"),
            ),
            appliedOperationIds = listOf("vault-6", "vault-7"),
        )
        val bytes = MlsVaultCodec.encode(snapshot)
        val decoded = MlsVaultCodec.decode(bytes)
        assertEquals(7L, decoded.revision)
        assertArrayEquals(snapshot.cryptoState, decoded.cryptoState)
        assertArrayEquals(snapshot.coordinatorState, decoded.coordinatorState)
        // pendingOutbound is compared with deepEquals because the records hold byte arrays.
        assertTrue(decoded.pendingOutbound.deepEquals(snapshot.pendingOutbound))
        assertEquals(snapshot.appliedOperationIds, decoded.appliedOperationIds)

        // One extra byte after a valid encoding is refused.
        assertEquals("mls_vault_trailing_data", failure { MlsVaultCodec.decode(bytes + 0) })
        // Cutting off the last byte is reported as truncation.
        assertEquals("mls_vault_truncated", failure { MlsVaultCodec.decode(bytes.copyOf(bytes.size - 1)) })
        // Byte 0 starts the magic header.
        assertEquals("mls_vault_magic_invalid", failure { MlsVaultCodec.decode(bytes.copyOf().also { it[0] = 'X'.code.toByte() }) })
        // Byte 9 is inside the 16-bit version field that follows the 8-byte magic, and setting it
        // to 3 gives an unsupported version.
        assertEquals("mls_vault_version_unsupported", failure { MlsVaultCodec.decode(bytes.copyOf().also { it[9] = 3 }) })
    }

    @Test
    fun codecStillReadsVersionOne() {
        // Version 1 has no coordinator state and no activation ids.
        val writer = ByteWriter(1024)
        // The version 1 layout is written by hand in field order: magic, version, revision, crypto
        // state, applied operation ids, then outbound records.
        writer.bytes("SUPMLSV1".encodeToByteArray())
        writer.u16(1)
        writer.u64(4)
        writer.sizedBytes(byteArrayOf(9), 64)
        // The count of applied operation ids comes first, followed by the single id.
        writer.u32(1)
        writer.string("vault-4")
        // The count of outbound records comes next; each record holds outbound id, operation id,
        // room id, kind ordinal, recipients and payload.
        writer.u32(1)
        listOf("vault-4-welcome", "vault-4", "room-1").forEach(writer::string)
        writer.u16(MlsOutboundKind.WELCOME.ordinal)
        writer.u32(1)
        writer.string("android-peer")
        writer.sizedBytes(byteArrayOf(5), 64)
        val decoded = MlsVaultCodec.decode(writer.toByteArray())
        assertEquals(4L, decoded.revision)
        // Missing coordinator state decodes as an empty array.
        assertEquals(0, decoded.coordinatorState.size)
        assertNull(decoded.pendingOutbound.single().activationId)
        assertEquals(listOf("android-peer"), decoded.pendingOutbound.single().recipientDeviceIds)
    }

    @Test
    fun codecEnforcesItsCaps() {
        fun snapshot(
            cryptoState: ByteArray = byteArrayOf(1),
            coordinatorState: ByteArray = ByteArray(0),
            outbound: List<MlsOutboundRecord> = emptyList(),
        ) = MlsVaultSnapshot(1, cryptoState, coordinatorState, outbound)
        // Crypto state is capped at 64 MiB, and one byte more is refused during encoding.
        assertEquals("mls_vault_state_too_large", failure { MlsVaultCodec.encode(snapshot(cryptoState = ByteArray(64 * 1024 * 1024 + 1))) })
        // Coordinator state is capped at 1 MiB.
        assertEquals(
            "mls_vault_coordinator_state_too_large",
            failure { MlsVaultCodec.encode(snapshot(coordinatorState = ByteArray(1024 * 1024 + 1))) },
        )
        // A payload over 1,400,000 bytes gets the same error as an empty one.
        assertEquals(
            "mls_vault_payload_invalid",
            failure { MlsVaultCodec.encode(snapshot(outbound = listOf(record("vault-1", payload = ByteArray(1_400_001))))) },
        )
        // More than 1,000 recipients on one record is refused.
        assertEquals(
            "mls_vault_recipient_count_invalid",
            failure { MlsVaultCodec.encode(snapshot(outbound = listOf(record("vault-1", recipients = List(1_001) { "android-$it" })))) },
        )
        // More than 5,000 outbound records is refused, even when their ids are distinct.
        assertEquals(
            "mls_vault_outbox_too_large",
            failure { MlsVaultCodec.encode(snapshot(outbound = List(5_001) { record("vault-1", "out-$it") })) },
        )
        // The largest payload still round-trips.
        val largest = snapshot(outbound = listOf(record("vault-1", payload = ByteArray(1_400_000))))
        // A payload of exactly 1,400,000 bytes encodes and decodes at full size.
        assertEquals(1_400_000, MlsVaultCodec.decode(MlsVaultCodec.encode(largest)).pendingOutbound.single().payload.size)
    }
}
