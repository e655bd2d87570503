package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as ClearErrorRef; invoke calls clearError on the bound view model.
 */
internal class ClearErrorSecondRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "clearError", "clearError()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearError()
    }
}
