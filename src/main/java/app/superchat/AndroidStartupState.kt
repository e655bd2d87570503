/*
 * Closed set of startup states; being sealed, an exhaustive when over it must cover every variant,
 * and only the data classes carry extra values.
 */
package app.superchat

internal sealed interface AndroidStartupState {
    data object InitialSync : AndroidStartupState
    data object OpeningSignIn : AndroidStartupState
    data object RestoringSession : AndroidStartupState
    data class LocalUnlockRequired(
        val userId: String,
        val biometricEnabled: Boolean,
    ) : AndroidStartupState
    data object Ready : AndroidStartupState
    data class UpdateRequired(val minimumVersion: String) : AndroidStartupState
    /**
     * A null retry time means that no retry moment is known.
     */
    data class Maintenance(val retryAfterEpochSeconds: Long?) : AndroidStartupState
    data class Offline(val message: String = "Нет соединения с сервером") : AndroidStartupState
    data class RetryableFailure(val message: String) : AndroidStartupState
}
