package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same shape as the create reference: a String plus a non-null Long passed through unchanged.
 */
class UpdatePersonalReminderReference(
    receiver: Any,
) : FunctionReferenceImpl(
        2,
        receiver,
        SuperchatViewModel::class.java,
        "updatePersonalReminder",
        "updatePersonalReminder(Ljava/lang/String;J)V",
        0,
    ),
    (String, Long) -> Unit {
    override fun invoke(
        p0: String,
        p1: Long,
    ) {
        (receiver as SuperchatViewModel).updatePersonalReminder(p0, p1)
    }
}
