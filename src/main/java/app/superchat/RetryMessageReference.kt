package app.superchat

import app.superchat.messaging.domain.MessageDto
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes the whole MessageDto rather than an identifier, matching retryMessage's declared
 * parameter.
 */
class RetryMessageReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        SuperchatViewModel::class.java,
        "retryMessage",
        "retryMessage(Lapp/superchat/messaging/domain/MessageDto;)V",
        0,
    ),
    (MessageDto) -> Unit {
    override fun invoke(p0: MessageDto) {
        (receiver as SuperchatViewModel).retryMessage(p0)
    }
}
