/*
 * Zero-argument callback that hands the whole captured message to the retry handler.
 */
package app.superchat

import app.superchat.messaging.domain.MessageDto

internal class RetryMessageAction(private val onRetry: (MessageDto) -> Unit, private val message: MessageDto) : () -> Unit {
    override fun invoke() {
        onRetry(message)
    }
}
