/*
 * Deployment profile details the presentation policy returns once a context passes validation.
 */
package app.superchat

internal data class DeploymentProfilePresentation(
    val placement: DeploymentProfilePlacement,
    val connectionState: DeploymentProfileConnectionState,
    val connectionLabel: String?,
    val capabilities: List<DeploymentProfileCapability>,
)
