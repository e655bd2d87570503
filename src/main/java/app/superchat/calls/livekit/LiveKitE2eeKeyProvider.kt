package app.superchat.calls.livekit

/** Installs, ratchets and clears the media keys used for LiveKit E2EE. */
interface LiveKitE2eeKeyProvider {
    /**
     * Key ids are Long, matching LiveKitMediaEncryptionPlan.keyId.
     */
    suspend fun installKey(keyId: Long, rawMediaKey: ByteArray)

    suspend fun ratchetKey(nextKeyId: Long, rawMediaKey: ByteArray)

    suspend fun clear()
}
