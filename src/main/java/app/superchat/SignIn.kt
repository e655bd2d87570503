/*
 * Handles a sign-in attempt whose block always throws, so the failure branch runs. That branch
 * clears the session and its marker, invalidates call-history work, sets the startup state and
 * dispatches a sign-in failure.
 */
package app.superchat

internal class SignIn(
    private val normalizedName: String,
    private val viewModel: SuperchatViewModel,
) {
    suspend operator fun invoke() {
        val newSession = runCatching {
            error("identity_provider_not_configured")
        }.getOrElse { error ->
            viewModel.session = null
            viewModel.authenticatedSessionMarker = null
            viewModel.invalidateCallHistoryWork()
            // A failure during initial sync becomes a startup failure state, and any other state
            // goes to the sign-in screen.
            viewModel.mutableStartupState.value = when (viewModel.mutableStartupState.value) {
                is AndroidStartupState.InitialSync -> androidStartupFailureState(error)
                else -> AndroidStartupState.OpeningSignIn
            }
            viewModel.dispatch(SuperchatAction.SignInFailed(viewModel.toUserMessage(error)))
            return
        }
    }
}
