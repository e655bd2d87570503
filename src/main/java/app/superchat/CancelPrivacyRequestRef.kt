/*
 * Wraps a receiver as a callback that forwards a request id to cancelPrivacyRequest.
 */
package app.superchat

internal class CancelPrivacyRequestRef(private val receiver: Any?) :
    Function1<String, Unit> {
    override fun invoke(requestId: String) {
        (receiver as SuperchatViewModel).cancelPrivacyRequest(requestId)
    }
}
