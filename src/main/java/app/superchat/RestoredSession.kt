/*
 * Turns a stored session into an auth session: without authorization state JSON the stored session
 * is used as is, otherwise OIDC restoring runs.
 */
package app.superchat

import app.superchat.messaging.client.MessagingAuthSession

internal suspend fun SuperchatViewModel.restoredSession(stored: StoredMessagingSession): MessagingAuthSession? =
        if (stored.authorizationStateJson == null) {
            stored.session
        } else {
            val restored = oidcSessions.restore(stored)
            // A null restore leaves the OIDC flag untouched.
            if (restored != null) {
                oidcSessionActive = true
            }
            restored
        }
