/*
 * PIN check result: success, rejected with attempts left before a delay, or throttled for seconds.
 */
package app.superchat

sealed interface AppLockPinVerification {
    data object Success : AppLockPinVerification

    data class Rejected(val remainingBeforeDelay: Int) : AppLockPinVerification

    data class Throttled(val retryAfterSeconds: Long) : AppLockPinVerification
}
