package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1; forwards the draft String unchanged to updateDraft on the receiver.
 */
class UpdateDraftReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        SuperchatViewModel::class.java,
        "updateDraft",
        "updateDraft(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).updateDraft(p0)
    }
}
