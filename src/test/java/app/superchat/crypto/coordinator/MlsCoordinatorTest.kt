/*
 * Tests MlsCoordinator against an in-memory vault backend, a FakeCrypto session that logs each
 * call and bumps a revision, and a FakeRemote that records published control messages and serves
 * queued inbox pages. All three are shared for the whole test: open builds a new
 * MlsTransactionalVault over the same backend and returns the same crypto object, so call logs and
 * stored state carry over when a test reopens. The cases cover activation ordering, resuming from
 * the pending outbox, inbox recovery with sequence checks, device bundle reuse, and closing after
 * a failed native confirmation.
 */
package app.superchat.crypto.coordinator

import app.superchat.crypto.vault.MlsTransactionalVault
import app.superchat.crypto.vault.MlsVaultBackend
import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.MlsControlAcknowledgementDto
import app.superchat.messaging.MlsControlInboxPage
import app.superchat.messaging.MlsControlMessageDto
import app.superchat.messaging.MlsControlMessageKind
import app.superchat.messaging.PublishMlsControlMessageRequest
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MlsCoordinatorTest {
    private class MemoryBackend : MlsVaultBackend {
        /**
         * Holds the one stored blob, and read and write copy it, so callers cannot change it
         * through their own arrays.
         */
        var stored: ByteArray? = null
        override suspend fun read(): ByteArray? = stored?.copyOf()
        override suspend fun writeAtomically(value: ByteArray) {
            stored = value.copyOf()
        }
    }

    /** Records each call; every mutation gets the next revision and 16+ bytes of output. */
    private class FakeCrypto : MlsCryptoSession {
        val calls = mutableListOf<String>()
        var failConfirm = false
        /**
         * Starts at 0 and next raises it before returning, so the first mutation is revision 1.
         */
        private var revision = 0UL

        private fun next(call: String): MlsCryptoMutation {
            calls += call
            revision += 1UL
            // The state bytes spell out the revision, which lets the last test compare what was
            // stored with a known value.
            return MlsCryptoMutation(revision, "crypto-state-$revision".encodeToByteArray(), null)
        }

        /**
         * Reads the revision at call time, and callers call next first, so the first key package
         * bytes contain revision 1.
         */
        private fun bytes(label: String) = "$label-${revision}-padding-bytes".encodeToByteArray()

        override fun generateKeyPackage() = next("keyPackage").let { MlsKeyPackageMutation(bytes("credential"), bytes("key-package"), it) }
        override fun createGroup(roomId: String) = next("create $roomId")
        override fun prepareAddMember(roomId: String, keyPackage: ByteArray) =
            next("add ${keyPackage.decodeToString()}").let { MlsCommitMutation(bytes("commit"), bytes("welcome"), it) }
        override fun mergePendingCommit(roomId: String) = next("merge")
        override fun processWelcome(roomId: String, welcome: ByteArray, expectedSender: MlsCoordinatorIdentity) =
            next("welcome from ${expectedSender.tenantId}/${expectedSender.userId}/${expectedSender.deviceId}")
        override fun processHandshake(roomId: String, message: ByteArray, expectedSender: MlsCoordinatorIdentity) =
            next("handshake from ${expectedSender.deviceId}")
        override fun confirmPersisted(revision: ULong) {
            calls += "confirm $revision"
            // The call is logged before it throws, so a failed confirmation still shows up in
            // calls.
            if (failConfirm) throw IllegalStateException("native_confirm_failed")
        }
        override fun close() {
            calls += "close"
        }
    }

    private class FakeRemote(private val userId: String) : MlsControlRemote {
        val published = mutableListOf<PublishMlsControlMessageRequest>()
        val pages = ArrayDeque<MlsControlInboxPage>()
        val acknowledged = mutableListOf<Long>()
        var failPublishes = 0
        var ready: Long? = null

        override suspend fun inbox(roomId: String, deviceId: String, afterSequence: Long, limit: Int) =
            pages.removeFirstOrNull() ?: MlsControlInboxPage(emptyList(), afterSequence, afterSequence)

        override suspend fun publish(roomId: String, request: PublishMlsControlMessageRequest): List<MlsControlMessageDto> {
            // failPublishes counts down, and while it is above zero publish throws before
            // recording anything, so published holds only successful requests.
            if (failPublishes-- > 0) throw IOException("offline")
            published += request
            // Returns one message per recipient, numbered by how many requests have been published
            // so far.
            return request.recipientDeviceIds.map { recipient ->
                message(published.size.toLong(), request.activationId, request.senderDeviceId, recipient, request.kind, request.mlsMessageBase64Url)
                    .copy(clientControlId = request.clientControlId, senderUserId = userId)
            }
        }

        override suspend fun acknowledge(roomId: String, request: AcknowledgeMlsControlRequest): MlsControlAcknowledgementDto {
            acknowledged += request.throughSequence
            return MlsControlAcknowledgementDto(request.deviceId, request.throughSequence)
        }

        override suspend fun confirmReady(roomId: String, activationId: String, deviceId: String, acknowledgedThroughSequence: Long) {
            // Keeps the acknowledged sequence so tests can check where readiness was confirmed.
            ready = acknowledgedThroughSequence
        }
    }

    private val coordinatorIdentity = MlsCoordinatorIdentity("tenant-1", "user-1", "android-coordinator")
    private val backend = MemoryBackend()
    private val crypto = FakeCrypto()
    private val remote = FakeRemote("user-1")

    /**
     * The vault is set up only while nothing has been committed (revision 0), so a later open over
     * the same backend resumes from the stored state.
     */
    private fun open(identity: MlsCoordinatorIdentity = coordinatorIdentity): MlsCoordinator = runBlocking {
        val vault = MlsTransactionalVault(backend)
        if (vault.load().revision == 0L) MlsCoordinator.initializeVault(vault, identity, byteArrayOf(1))
        MlsCoordinator.open(vault, object : MlsCryptoFactory {
            override fun restore(snapshot: ByteArray) = crypto
        }, remote)
    }

    /**
     * Key package bytes are kp- plus the device id, which FakeCrypto echoes into its add log.
     */
    private fun target(deviceId: String) = MlsActivationTarget(deviceId, "kp-$deviceId".encodeToByteArray())

    /**
     * Runs a suspending block that must throw and returns the exception message for comparison.
     */
    private fun failure(block: suspend () -> Unit): String? =
        assertThrows(Exception::class.java) { runBlocking { block() } }.message

    @Test
    fun activationAddsEachTargetInDeviceOrderThenConfirmsReadiness() = runBlocking {
        // The targets are passed as b then a to show that the coordinator reorders them.
        open().orchestrateOutgoingActivation("room-0001", "activation-1", listOf(target("android-peer-b"), target("android-peer-a")))
        // Create is revision 1, then each target gets an add and a merge, each confirmed at its
        // own revision. android-peer-a sorts first and takes revisions 2 and 3, and android-peer-b
        // takes 4 and 5.
        assertEquals(
            listOf(
                "create room-0001", "confirm 1",
                "add kp-android-peer-a", "confirm 2", "merge", "confirm 3",
                "add kp-android-peer-b", "confirm 4", "merge", "confirm 5",
            ),
            crypto.calls,
        )
        // The first target only gets a welcome; the second is announced to the first by a commit.
        assertEquals(
            listOf(
                MlsControlMessageKind.WELCOME to listOf("android-peer-a"),
                MlsControlMessageKind.COMMIT to listOf("android-peer-a"),
                MlsControlMessageKind.WELCOME to listOf("android-peer-b"),
            ),
            remote.published.map { it.kind to it.recipientDeviceIds },
        )
        // FakeRemote served no pages, so both acknowledgements and readiness report sequence 0.
        assertEquals(listOf(0L, 0L), remote.acknowledged)
        assertEquals(0L, remote.ready)
        // Every outbound record that was published has been removed from the vault again.
        assertEquals(0, MlsTransactionalVault(backend).load().pendingOutbound.size)
    }

    @Test
    fun anInterruptedActivationResumesWithoutPreparingTheAddAgain() = runBlocking {
        // The first publish fails, leaving the prepared welcome in the vault outbox.
        remote.failPublishes = 1
        val coordinator = open()
        val targets = listOf(target("android-peer-a"))
        assertEquals("offline", failure { coordinator.orchestrateOutgoingActivation("room-0001", "activation-1", targets) })
        assertEquals(1, MlsTransactionalVault(backend).load().pendingOutbound.size)

        // Retrying the same activation with a different target list is refused.
        assertEquals(
            "mls_activation_targets_changed",
            failure { coordinator.orchestrateOutgoingActivation("room-0001", "activation-1", targets + target("android-peer-b")) },
        )
        // A different activation id is refused while activation-1 is still pending.
        assertEquals("mls_activation_mismatch", failure { coordinator.orchestrateOutgoingActivation("room-0001", "activation-2", targets) })
        // This third call succeeds by publishing the stored outbox entry.
        coordinator.orchestrateOutgoingActivation("room-0001", "activation-1", targets)
        // Add and merge each ran once across all three calls, so the retry reused the prepared
        // commit instead of preparing it again.
        assertEquals(1, crypto.calls.count { it.startsWith("add ") })
        assertEquals(1, crypto.calls.count { it == "merge" })
        assertEquals(listOf("android-peer-a"), remote.published.single().recipientDeviceIds)
        // The pending publish is the only message left, and readiness is still confirmed at
        // sequence 0.
        assertEquals(0L, remote.ready)
    }

    @Test
    fun recoveryAppliesInboxMessagesInSequenceFromTheExpectedSender() = runBlocking {
        val member = MlsCoordinatorIdentity("tenant-1", "user-2", "android-member")
        // Sequence 1 directly follows the starting cursor of 0, so it can be applied.
        val welcome = message(1, "activation-1", "android-coordinator", "android-member", MlsControlMessageKind.WELCOME, "d2VsY29tZS1ieXRlcy1mb3ItbWVtYmVy")
        remote.pages += MlsControlInboxPage(listOf(welcome), nextAfterSequence = 1, acknowledgedThrough = 0)
        open(member).recover("room-0001", "activation-1")
        // The welcome is processed with the sender identity tenant-1/user-1/android-coordinator,
        // and its revision is confirmed afterwards.
        assertEquals(listOf("welcome from tenant-1/user-1/android-coordinator", "confirm 1"), crypto.calls)
        // The message is acknowledged through sequence 1 twice, and readiness is confirmed at 1.
        assertEquals(listOf(1L, 1L), remote.acknowledged)
        assertEquals(1L, remote.ready)
    }

    @Test
    fun recoveryRefusesAGapInTheInbox() {
        val member = MlsCoordinatorIdentity("tenant-1", "user-2", "android-member")
        // Sequence 2 arrives with nothing at sequence 1.
        val late = message(2, "activation-1", "android-coordinator", "android-member", MlsControlMessageKind.COMMIT, "Y29tbWl0LWJ5dGVzLWZvci1tZW1iZXI")
        remote.pages += MlsControlInboxPage(listOf(late), nextAfterSequence = 2, acknowledgedThrough = 0)
        assertEquals("mls_control_sequence_gap", failure { open(member).recover("room-0001", "activation-1") })
        // The gap is found before any crypto call is made.
        assertEquals(emptyList<String>(), crypto.calls)
    }

    @Test
    fun aPreparedDeviceBundleIsOfferedAgainUntilItsPublicationIsConfirmed() = runBlocking {
        val coordinator = open()
        // Two prepares before any confirmation, each with different time arguments.
        val first = coordinator.prepareDeviceBundle(1_000, 2_000)
        val again = coordinator.prepareDeviceBundle(1_001, 2_001)
        // The second prepare returns the first bundle again instead of generating a new one.
        assertEquals(first.keyPackageId, again.keyPackageId)
        assertArrayEquals(first.keyPackage, again.keyPackage)
        // Only one key package was generated for both calls.
        assertEquals(1, crypto.calls.count { it == "keyPackage" })
        // The confirmation has to match the offered key package bytes exactly.
        assertEquals("mls_device_bundle_confirmation_mismatch", failure { coordinator.confirmDeviceBundlePublished(byteArrayOf(1)) })
        coordinator.confirmDeviceBundlePublished(first.keyPackage)
        // After a matching confirmation, the next prepare produces a new bundle.
        assertNotEquals(first.keyPackageId, coordinator.prepareDeviceBundle(1_002, 2_002).keyPackageId)
        // Arguments 0 and 7,776,001 are one second past 90 days counted in seconds, and this
        // lifetime is refused.
        assertEquals("mls_device_bundle_lifetime_invalid", failure { coordinator.prepareDeviceBundle(0, 90L * 24 * 3600 + 1) })
    }

    @Test
    fun aFailedConfirmationClosesTheCoordinatorButKeepsTheCommittedState() = runBlocking {
        crypto.failConfirm = true
        val coordinator = open()
        // Create is committed and then the confirmation throws.
        assertEquals("native_confirm_failed", failure { coordinator.orchestrateOutgoingActivation("room-0001", "activation-1", emptyList()) })
        // The coordinator closes the crypto session once the confirmation fails.
        assertEquals(listOf("create room-0001", "confirm 1", "close"), crypto.calls)
        // Any later call fails because the coordinator is closed.
        assertEquals("mls_coordinator_closed", failure { coordinator.drainOutbox() })
        // The vault still holds the revision 1 state, which shows the commit landed before the
        // confirmation failed.
        assertArrayEquals("crypto-state-1".encodeToByteArray(), MlsTransactionalVault(backend).load().cryptoState)
    }

    private companion object {
        /**
         * Builds a control message in room-0001 from user-1 whose client control id is control-
         * plus the sequence.
         */
        fun message(
            sequence: Long,
            activationId: String,
            sender: String,
            recipient: String,
            kind: MlsControlMessageKind,
            payload: String,
        ) = MlsControlMessageDto(sequence, "room-0001", activationId, "control-$sequence", "user-1", sender, recipient, kind, payload, "2025-01-01T00:00:00Z")
    }
}
