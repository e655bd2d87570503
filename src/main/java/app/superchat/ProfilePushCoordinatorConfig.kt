/*
 * Holds a single flag, enabled, which defaults to false.
 */
package app.superchat

data class ProfilePushCoordinatorConfig(val enabled: Boolean = false)
