/*
 * Runner config whose enabled flag defaults to false, which turns the runner off.
 */
package app.superchat

internal data class AndroidProfileCacheLifecycleRunnerConfig(
    val enabled: Boolean = false,
)
