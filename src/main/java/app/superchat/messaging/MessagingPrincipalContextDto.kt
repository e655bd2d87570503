/*
 * Bundles a principal's space, product, edition, deployment, revision counters and capability
 * strings into one serializable value.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * The serialization plugin requires MessagingSpaceProduct and MessagingSpaceEdition to be
 * serializable as well.
 */
@Serializable
data class MessagingPrincipalContextDto(
    val principalId: String,
    val spaceId: String,
    val product: MessagingSpaceProduct,
    val edition: MessagingSpaceEdition,
    val deploymentId: String,
    val policyRevision: Long,
    val membershipRevision: Long,
    val capabilities: Set<String>,
)
