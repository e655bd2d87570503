/*
 * Reads the persisted messaging session from the vault, or null when absent.
 */
package app.superchat

internal fun SuperchatViewModel.loadStoredSession(): StoredMessagingSession? = sessionVault.load()
