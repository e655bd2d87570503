/*
 * A sealed result, so a when over it needs no else branch. Registered carries no data, while
 * AlreadyTerminated holds the closing message.
 */
package app.superchat

/**
 * Registering a call screen either succeeds or finds the call already closed, with the message it
 * was closed with.
 */
internal sealed interface AndroidLiveKitRegistrationResult {
    data object Registered : AndroidLiveKitRegistrationResult

    data class AlreadyTerminated(val message: String) : AndroidLiveKitRegistrationResult
}
