/*
 * Raw launch URL, audience and expiry that androidResearchLaunch checks against a policy.
 */
package app.superchat

data class AndroidResearchLaunchGrant(
    val launchUrl: String,
    val audience: String,
    val expiresAtEpochSeconds: Long,
)
