/*
 * Entry point from stored vault bytes to a live MlsCryptoSession.
 */
package app.superchat.crypto.coordinator

/** Restores a crypto session from the state bytes the vault holds. */
interface MlsCryptoFactory {
    fun restore(snapshot: ByteArray): MlsCryptoSession
}
