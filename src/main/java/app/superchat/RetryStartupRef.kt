package app.superchat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as RetryStartupSecondRef; both call retryStartup on their own receiver.
 */
internal class RetryStartupRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, SuperchatViewModel::class.java, "retryStartup", "retryStartup()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).retryStartup()
    }
}
