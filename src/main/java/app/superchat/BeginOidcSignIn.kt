/*
 * Launches the OIDC authorization intent and rethrows cancellation so the coroutine still stops;
 * any other failure is dispatched as a sign-in failure message.
 */
package app.superchat

import android.content.Intent

import java.util.concurrent.CancellationException

internal suspend fun SuperchatViewModel.beginOidcSignIn(launch: (Intent) -> Unit) {
    try {
        launch(oidcSessions.authorizationIntent())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        dispatch(SuperchatAction.SignInFailed(error.toUserMessage()))
    }
}
