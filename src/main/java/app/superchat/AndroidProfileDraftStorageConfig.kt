/*
 * Holds one on/off flag for profile draft storage, off by default.
 */
package app.superchat

data class AndroidProfileDraftStorageConfig(val enabled: Boolean = false)
