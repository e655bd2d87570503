/*
 * A provider resolve ends in one of three outcomes: Disabled outside the cohort, Denied with a
 * reason, or Ready. Ready carries the wire context plus the authority and binding digest, which
 * are internal to the module.
 */
package app.superchat.messaging.server

import app.superchat.messaging.MessagingPrincipalContextDto

sealed interface PrincipalSessionContextProviderDecision {
    data object Disabled : PrincipalSessionContextProviderDecision

    data class Denied(
        val reason: PrincipalSessionContextProviderDenial,
    ) : PrincipalSessionContextProviderDecision

    class Ready(
        val context: MessagingPrincipalContextDto,
        internal val authority: PrincipalAccessContext,
        internal val sessionBindingDigestSha256: String?,
    ) : PrincipalSessionContextProviderDecision {
        /**
         * The output is redacted so that logging a Ready decision never prints its context,
         * authority or digest.
         */
        override fun toString(): String = "PrincipalSessionContextProviderDecision.Ready(REDACTED)"
    }
}
