/*
 * Policy outcome: a ready presentation, or Denied carrying no details.
 */
package app.superchat

internal sealed interface DeploymentProfilePresentationDecision {
    data class Ready(
        val presentation: DeploymentProfilePresentation,
    ) : DeploymentProfilePresentationDecision

    data object Denied : DeploymentProfilePresentationDecision
}
