package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver is fixed at construction, so each call hits that view model.
 */
internal class ClearErrorRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "clearError", "clearError()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearError()
    }
}
