/*
 * Passes a MessageDto to SuperchatViewModel.retryMessage; the receiver must be that view model, or
 * the cast throws.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto

class RetryMessageReference(
    private val receiver: Any,
) : (MessageDto) -> Unit {
    override fun invoke(p0: MessageDto) {
        (receiver as SuperchatViewModel).retryMessage(p0)
    }
}
