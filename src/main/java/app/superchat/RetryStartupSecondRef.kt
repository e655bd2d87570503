package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Identical target to RetryStartupRef; invoke calls retryStartup on the bound view model.
 */
internal class RetryStartupSecondRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "retryStartup", "retryStartup()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).retryStartup()
    }
}
