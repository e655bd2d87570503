/*
 * Declares the per-room MLS operations the coordinator drives: key packages, group creation,
 * staged adds, welcomes and handshakes. A session is AutoCloseable.
 */
package app.superchat.crypto.coordinator

/**
 * One restored MLS client as the coordinator sees it. Every state-changing call returns the new
 * state with its revision; the coordinator persists it and then calls confirmPersisted.
 */
interface MlsCryptoSession : AutoCloseable {
    fun generateKeyPackage(): MlsKeyPackageMutation

    fun createGroup(roomId: String): MlsCryptoMutation

    /**
     * Stages the add; the group changes only with mergePendingCommit.
     */
    fun prepareAddMember(roomId: String, keyPackage: ByteArray): MlsCommitMutation

    /**
     * Applies the commit staged by prepareAddMember for the same room.
     */
    fun mergePendingCommit(roomId: String): MlsCryptoMutation

    fun processWelcome(roomId: String, welcome: ByteArray, expectedSender: MlsCoordinatorIdentity): MlsCryptoMutation

    fun processHandshake(roomId: String, message: ByteArray, expectedSender: MlsCoordinatorIdentity): MlsCryptoMutation

    fun confirmPersisted(revision: ULong)

    override fun close()
}
