package app.superchat

import app.superchat.messaging.domain.AttachmentDto
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to requestAttachmentThumbnail; arity 1 and the AttachmentDto descriptor must track that
 * method's signature.
 */
class RequestAttachmentThumbnailReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        SuperchatViewModel::class.java,
        "requestAttachmentThumbnail",
        "requestAttachmentThumbnail(Lapp/superchat/messaging/domain/AttachmentDto;)V",
        0,
    ),
    (AttachmentDto) -> Unit {
    override fun invoke(p0: AttachmentDto) {
        (receiver as SuperchatViewModel).requestAttachmentThumbnail(p0)
    }
}
