/*
 * Connection states; the presentation policy denies presentation when the state is UNKNOWN.
 */
package app.superchat

internal enum class DeploymentProfileConnectionState {
    ONLINE,
    OFFLINE,
    UNKNOWN,
}
