/*
 * Data-class equality over all four ids lets it serve as a map or set key.
 */
package app.superchat.messaging.server

internal data class ScopeKey(
    val tenantId: String,
    val principalId: String,
    val spaceId: String,
    val deploymentId: String,
)
