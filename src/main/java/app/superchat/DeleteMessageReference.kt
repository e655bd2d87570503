package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the String argument to deleteMessage on the bound view model.
 */
class DeleteMessageReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        SuperchatViewModel::class.java,
        "deleteMessage",
        "deleteMessage(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).deleteMessage(p0)
    }
}
