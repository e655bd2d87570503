/*
 * Serializable set of four string storage namespace names, with their values kept out of string
 * output.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class MessagingProfileStartupNamespacesDto(
    val messageCache: String,
    val sessionVault: String,
    val outbox: String,
    val drafts: String,
) {
    /**
     * The data-class default would print all four names.
     */
    override fun toString(): String = "MessagingProfileStartupNamespacesDto(REDACTED)"
}
