/*
 * Failure count plus lock-until and last-attempt epoch millis, all zero by default.
 */
package app.superchat

internal data class AppLockThrottleState(
    val failures: Int = 0,
    val lockedUntilEpochMillis: Long = 0L,
    val lastAttemptEpochMillis: Long = 0L,
)
