/*
 * Top-level crash-handling settings: allowed stack-trace package prefixes, a frame cap and an exit
 * code.
 */
@file:JvmName("SuperchatApplicationKt")

package app.superchat

internal val AllowedStackPrefixes = listOf(
    "app.superchat.",
    "kotlin.",
    "kotlinx.coroutines.",
)

private const val MaxCrashFrames = 48

private const val CrashExitCode = 10
