/*
 * Where a deployment runs, each with a user-facing label.
 */
package app.superchat

internal enum class DeploymentProfilePlacement(val label: String) {
    CLOUD("Облако"),
    ORGANIZATION_SERVER("Сервер организации"),
}
