/*
 * Signals a vault conflict as an IllegalStateException that carries only a message.
 */
package app.superchat.crypto.vault

class MlsVaultConflictException(message: String) : IllegalStateException(message)
