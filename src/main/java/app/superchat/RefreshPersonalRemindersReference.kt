package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and descriptor ()V: refreshPersonalReminders takes no arguments and returns Unit.
 */
class RefreshPersonalRemindersReference(
    receiver: Any,
) : FunctionReferenceImpl(
        0,
        receiver,
        SuperchatViewModel::class.java,
        "refreshPersonalReminders",
        "refreshPersonalReminders()V",
        0,
    ),
    () -> Unit {
    override fun invoke() {
        (receiver as SuperchatViewModel).refreshPersonalReminders()
    }
}
