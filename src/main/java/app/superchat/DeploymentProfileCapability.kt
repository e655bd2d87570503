/*
 * Capabilities the presentation policy recognizes, each mapped to its wire name.
 */
package app.superchat

internal enum class DeploymentProfileCapability(val wireName: String) {
    MESSAGING_READ("messaging.read"),
    MESSAGING_SEND("messaging.send"),
    CALLS_JOIN("calls.join"),
    ORGANIZATION_READ("corp.organization.read"),
}
