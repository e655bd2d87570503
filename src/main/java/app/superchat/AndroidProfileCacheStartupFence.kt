package app.superchat

/**
 * Data class, so two fences are equal only when both generations match.
 */
internal data class AndroidProfileCacheStartupFence(
    val sessionGeneration: Long,
    val profileGeneration: Long,
)
