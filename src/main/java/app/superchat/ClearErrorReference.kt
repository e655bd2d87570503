package app.superchat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 reference to clearError on the bound view model.
 */
class ClearErrorReference(
    receiver: Any,
) : FunctionReferenceImpl(
        0,
        receiver,
        SuperchatViewModel::class.java,
        "clearError",
        "clearError()V",
        0,
    ),
    () -> Unit {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearError()
    }
}
