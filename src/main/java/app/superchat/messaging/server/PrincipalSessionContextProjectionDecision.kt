/*
 * Result of a session context projection: disabled, denied, or ready with a client-facing context
 * plus the internal access context it came from.
 */
package app.superchat.messaging.server

import app.superchat.messaging.MessagingPrincipalContextDto

sealed interface PrincipalSessionContextProjectionDecision {
    data object Disabled : PrincipalSessionContextProjectionDecision

    class Ready internal constructor(
        val context: MessagingPrincipalContextDto,
        internal val authority: PrincipalAccessContext,
    ) : PrincipalSessionContextProjectionDecision {
        /**
         * Replaces the default toString so that logging a decision prints neither context.
         */
        override fun toString(): String =
            "PrincipalSessionContextProjectionDecision.Ready(REDACTED)"
    }

    data object Denied : PrincipalSessionContextProjectionDecision
}
