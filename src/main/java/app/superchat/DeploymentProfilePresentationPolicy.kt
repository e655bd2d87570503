/*
 * Validates a messaging principal context and turns it into a deployment profile presentation, or
 * denies it. project rejects a null context, an UNKNOWN connection state or any context failing
 * isValidCorp. For the rest it maps the edition to a placement, sets the offline label only when
 * the state is OFFLINE and keeps only recognized capabilities in enum order.
 */
package app.superchat

import app.superchat.messaging.MessagingPrincipalContextDto
import app.superchat.messaging.MessagingSpaceEdition
import app.superchat.messaging.MessagingSpaceProduct

internal object DeploymentProfilePresentationPolicy {
    private const val MaximumCapabilityCount = 64
    private const val MaximumCapabilityLength = 128
    /**
     * Maps each wire name to its enum value; project drops strings with no match through
     * mapNotNull.
     */
    private val capabilityByWireName = DeploymentProfileCapability.values().associateBy { it.wireName }
    private val catalogIdPattern = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")
    private val principalIdPattern = Regex("^prn_[A-Za-z0-9_-]{22,64}$")
    /**
     * Lowercase segments joined by dot, underscore or hyphen, with 1 to 7 separators after the
     * first segment; for example corp.organization.read has two.
     */
    private val capabilityPattern = Regex("^[a-z][a-z0-9]*(?:[._-][a-z0-9]+){1,7}$")
    fun project(
        context: MessagingPrincipalContextDto?,
        connectionState: DeploymentProfileConnectionState,
    ): DeploymentProfilePresentationDecision {
        if (
            context == null ||
            connectionState == DeploymentProfileConnectionState.UNKNOWN ||
            !isValidCorp(context)
        ) {
            return DeploymentProfilePresentationDecision.Denied
        }
        val placement = when (context.edition) {
            MessagingSpaceEdition.SHARED_CLOUD -> DeploymentProfilePlacement.CLOUD
            MessagingSpaceEdition.DEDICATED,
            MessagingSpaceEdition.CUSTOMER_HOSTED,
            -> DeploymentProfilePlacement.ORGANIZATION_SERVER
            // isValidCorp already rejects PERSONAL, so this branch does not fire for validated
            // contexts.
            MessagingSpaceEdition.PERSONAL -> return DeploymentProfilePresentationDecision.Denied
        }
        // Sorting by ordinal puts capabilities in enum declaration order whatever the input order,
        // and any duplicates in the input are kept.
        return DeploymentProfilePresentationDecision.Ready(
            DeploymentProfilePresentation(
                placement = placement,
                connectionState = connectionState,
                connectionLabel = "Офлайн".takeIf { connectionState == DeploymentProfileConnectionState.OFFLINE },
                capabilities = context.capabilities.mapNotNull(capabilityByWireName::get).sortedBy { it.ordinal },
            ),
        )
    }

    private fun isValidCorp(context: MessagingPrincipalContextDto): Boolean =
        context.product == MessagingSpaceProduct.CORP &&
            context.edition != MessagingSpaceEdition.PERSONAL &&
            principalIdPattern.matches(context.principalId) &&
            catalogIdPattern.matches(context.spaceId) &&
            catalogIdPattern.matches(context.deploymentId) &&
            context.policyRevision > 0 &&
            context.membershipRevision > 0 &&
            context.capabilities.size <= MaximumCapabilityCount &&
            context.capabilities.all { it.length <= MaximumCapabilityLength && capabilityPattern.matches(it) }
}
