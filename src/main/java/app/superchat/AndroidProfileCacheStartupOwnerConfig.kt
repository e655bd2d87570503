/*
 * Settings for the startup owner; runs are disabled unless enabled is set.
 */
package app.superchat

data class AndroidProfileCacheStartupOwnerConfig(
  val enabled: Boolean = false,
)
