package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards its single String argument to cancelPersonalReminder on the bound SuperchatViewModel
 * receiver.
 */
class CancelPersonalReminderReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        SuperchatViewModel::class.java,
        "cancelPersonalReminder",
        "cancelPersonalReminder(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as SuperchatViewModel).cancelPersonalReminder(p0)
    }
}
