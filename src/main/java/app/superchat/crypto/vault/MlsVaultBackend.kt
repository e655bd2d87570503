/*
 * Declares suspending read and whole-value atomic write of raw vault bytes.
 */
package app.superchat.crypto.vault

/** Byte-oriented durable backend. */
interface MlsVaultBackend {
    suspend fun read(): ByteArray?
    suspend fun writeAtomically(value: ByteArray)
}
