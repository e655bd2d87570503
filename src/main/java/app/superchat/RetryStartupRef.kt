package app.superchat

import kotlin.jvm.functions.Function0

/**
 * Same target as RetryStartupSecondRef; both call retryStartup on their own receiver.
 */
internal class RetryStartupRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).retryStartup()
    }
}
