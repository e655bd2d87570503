package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Descriptor J is a primitive long, so the Long argument is never null here.
 */
class CreatePersonalReminderReference(
    receiver: Any,
) : FunctionReferenceImpl(
        2,
        receiver,
        SuperchatViewModel::class.java,
        "createPersonalReminder",
        "createPersonalReminder(Ljava/lang/String;J)V",
        0,
    ),
    (String, Long) -> Unit {
    override fun invoke(
        p0: String,
        p1: Long,
    ) {
        (receiver as SuperchatViewModel).createPersonalReminder(p0, p1)
    }
}
