/*
 * Defaults enabled to false, so a coordinator built with defaults returns only Disabled.
 */
package app.superchat

data class ProfileStorageCoordinatorConfig(val enabled: Boolean = false)
