/*
 * Switch for profile cache storage, which defaults to disabled.
 */
package app.superchat

data class AndroidProfileCacheStorageConfig(val enabled: Boolean = false)
