/*
 * Identifies one stored record by scope ids and both binding digests; toString hides every field.
 */
package app.superchat.messaging.server

class ProfileStartupStateReadRequest(
    val tenantId: String,
    val principalId: String,
    val spaceId: String,
    val deploymentId: String,
    val profileBindingDigestSha256: String,
    val sessionBindingDigestSha256: String,
) {
    override fun toString(): String = "ProfileStartupStateReadRequest(REDACTED)"
}
