package uniffi.superchat_mls_core

/**
 * Every member except hasUnpersistedChanges may throw MlsException. Calls that change state return
 * a snapshot carrying a revision. The caller stores it, then passes that revision to
 * confirmPersisted, so that hasUnpersistedChanges reflects what is actually saved.
 */
interface MlsClientInterface {
    
    /**
     * Export the serialized MLS state for persistence.
     */
    @Throws(MlsException::class)
    fun `snapshot`(): MlsStateSnapshot
    
    /**
     * Returns `true` when the state has changed since the
     * last revision the caller confirmed via [confirmPersisted].
     */
    fun `hasUnpersistedChanges`(): Boolean
    
    /**
     * Acknowledge that a [MlsStateSnapshot] with the given `revision`
     * has been persisted by the caller.
     */
    @Throws(MlsException::class)
    fun `confirmPersisted`(`revision`: kotlin.ULong)
    
    /**
     * Create a new MLS group and return the mutated state.
     */
    @Throws(MlsException::class)
    fun `createGroup`(`roomId`: kotlin.String): MlsGroupMutation
    
    /**
     * Generate a fresh KeyPackage for this device.
     */
    @Throws(MlsException::class)
    fun `generateKeyPackage`(): MlsKeyPackageMutation
    
    /**
     * Prepare (but do not apply) an add-member commit for a peer's `keyPackage`.
     *
     * The caller applies it later with [mergePendingCommit].
     */
    @Throws(MlsException::class)
    fun `prepareAddMember`(`roomId`: kotlin.String, `keyPackage`: kotlin.ByteArray): MlsCommitMutation
    
    /**
     * Merge the group's pending commit staged by [prepareAddMember].
     */
    @Throws(MlsException::class)
    fun `mergePendingCommit`(`roomId`: kotlin.String): MlsGroupMutation
    
    /**
     * Decrypt an application message, checking its authenticated data
     * against `expectedAuthenticatedData`.
     */
    @Throws(MlsException::class)
    fun `decryptApplication`(`roomId`: kotlin.String, `expectedAuthenticatedData`: kotlin.ByteArray, `message`: kotlin.ByteArray): MlsPlaintextMutation
    
    /**
     * Encrypt a plaintext message for the given room.
     *
     * * `roomId`: the room identifier.
     * * `authenticatedData`: authenticated (non-encrypted) data bound to the message.
     * * `plaintext`: the message bytes to encrypt.
     */
    @Throws(MlsException::class)
    fun `encryptApplication`(`roomId`: kotlin.String, `authenticatedData`: kotlin.ByteArray, `plaintext`: kotlin.ByteArray): MlsMessageMutation
    
    /**
     * Join a group from a Welcome message sent by `expectedSender`.
     */
    @Throws(MlsException::class)
    fun `joinGroupFromSender`(`roomId`: kotlin.String, `welcome`: kotlin.ByteArray, `expectedSender`: MlsDeviceIdentity): MlsGroupMutation
    
    /**
     * Join a group from a Welcome message and return the mutated state.
     */
    @Throws(MlsException::class)
    fun `joinGroup`(`roomId`: kotlin.String, `welcome`: kotlin.ByteArray): MlsGroupMutation
    
    /**
     * Process a wire Commit or Proposal from `expectedSender`.
     */
    @Throws(MlsException::class)
    fun `processHandshake`(`roomId`: kotlin.String, `message`: kotlin.ByteArray, `expectedSender`: MlsDeviceIdentity): MlsGroupMutation
    
    /**
     * This is left empty so callers can attach extension members to MlsClientInterface.
     */
    companion object
    
}
