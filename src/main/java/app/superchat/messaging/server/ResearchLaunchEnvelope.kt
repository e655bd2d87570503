/*
 * Holds the launch URL, audience and expiry handed to a client.
 */
package app.superchat.messaging.server

data class ResearchLaunchEnvelope(
    val launchUrl: String,
    val audience: String,
    val expiresAtEpochSeconds: Long,
) {
    /**
     * Renders the expiry as a decimal string so that every value is text.
     */
    fun asClientFields(): Map<String, String> = mapOf(
        "launchUrl" to launchUrl,
        "audience" to audience,
        "expiresAtEpochSeconds" to expiresAtEpochSeconds.toString(),
    )
}
