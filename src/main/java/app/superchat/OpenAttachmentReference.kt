package app.superchat

import app.superchat.messaging.domain.AttachmentDto
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names AttachmentDto by its full package path; moving that class requires updating
 * it.
 */
class OpenAttachmentReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        SuperchatViewModel::class.java,
        "openAttachment",
        "openAttachment(Lapp/superchat/messaging/domain/AttachmentDto;)V",
        0,
    ),
    (AttachmentDto) -> Unit {
    override fun invoke(p0: AttachmentDto) {
        (receiver as SuperchatViewModel).openAttachment(p0)
    }
}
