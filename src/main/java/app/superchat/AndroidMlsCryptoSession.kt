/*
 * Adapts the native MLS client to the coordinator's crypto session interface. Each operation calls
 * the matching client method and turns the returned state into a coordinator mutation. Key
 * packages, commits and welcomes are carried alongside that mutation where the client returns
 * them. Welcome and handshake processing pass the expected sender in native form so the client can
 * check who produced the message.
 */
package app.superchat

import app.superchat.crypto.coordinator.MlsCommitMutation
import app.superchat.crypto.coordinator.MlsCoordinatorIdentity
import app.superchat.crypto.coordinator.MlsCryptoMutation
import app.superchat.crypto.coordinator.MlsCryptoSession
import app.superchat.crypto.coordinator.MlsKeyPackageMutation
import uniffi.superchat_mls_core.MlsClient

/**
 * The session owns the client: closing the session closes the native client.
 */
internal class AndroidMlsCryptoSession(private val client: MlsClient) : MlsCryptoSession {
    override fun generateKeyPackage(): MlsKeyPackageMutation =
        client.generateKeyPackage()
            .let { MlsKeyPackageMutation(it.credential, it.keyPackage, it.state.toCoordinatorMutation()) }

    override fun createGroup(roomId: String): MlsCryptoMutation =
        client.createGroup(roomId).state.toCoordinatorMutation()

    /**
     * The commit and welcome bytes come back together with the state mutation in one
     * MlsCommitMutation.
     */
    override fun prepareAddMember(roomId: String, keyPackage: ByteArray): MlsCommitMutation =
        client.prepareAddMember(roomId, keyPackage)
            .let { MlsCommitMutation(it.commit, it.welcome, it.state.toCoordinatorMutation()) }

    override fun mergePendingCommit(roomId: String): MlsCryptoMutation =
        client.mergePendingCommit(roomId).state.toCoordinatorMutation()

    /**
     * A welcome is handled through the client's joinGroupFromSender, which also receives the
     * expected sender.
     */
    override fun processWelcome(roomId: String, welcome: ByteArray, expectedSender: MlsCoordinatorIdentity): MlsCryptoMutation =
        client.joinGroupFromSender(roomId, welcome, expectedSender.toNative()).state.toCoordinatorMutation()

    override fun processHandshake(roomId: String, message: ByteArray, expectedSender: MlsCoordinatorIdentity): MlsCryptoMutation =
        client.processHandshake(roomId, message, expectedSender.toNative()).state.toCoordinatorMutation()

    /**
     * The persisted revision is forwarded to the client unchanged.
     */
    override fun confirmPersisted(revision: ULong) = client.confirmPersisted(revision)
    override fun close() = client.close()
}
