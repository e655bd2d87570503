/*
 * Zero-argument callback that calls retryStartup on the SuperchatViewModel receiver.
 */
package app.superchat

internal class RetryStartupRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).retryStartup()
    }
}
