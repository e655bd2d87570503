/*
 * Holds the push route storage switch, which defaults to off.
 */
package app.superchat

data class AndroidProfilePushRouteStorageConfig(
    val enabled: Boolean = false,
)
