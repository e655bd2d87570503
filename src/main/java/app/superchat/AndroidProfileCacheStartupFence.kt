/*
 * Value holding a session and a profile generation; data-class equality compares both.
 */
package app.superchat

data class AndroidProfileCacheStartupFence(
    val sessionGeneration: Long,
    val profileGeneration: Long,
)
