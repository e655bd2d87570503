/*
 * Behaves like RetryStartupRef: each invoke casts the receiver and calls retryStartup.
 */
package app.superchat

internal class RetryStartupSecondRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).retryStartup()
    }
}
