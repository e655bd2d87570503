/*
 * Saves a new session in the vault with an expiry 604800 seconds (seven days) from now.
 */
package app.superchat

import app.superchat.messaging.client.MessagingAuthSession

internal class SignInSessionSave(
    private val viewModel: SuperchatViewModel,
    private val newSession: MessagingAuthSession,
) {
    operator fun invoke() {
        viewModel.sessionVault.save(newSession, viewModel.currentEpochSeconds() + 60L * 60 * 24 * 7)
    }
}
