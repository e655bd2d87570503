/*
 * Zero-argument callback forwarding to clearPrivacyCenterError on the SuperchatViewModel receiver.
 */
package app.superchat

internal class ClearPrivacyCenterErrorRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).clearPrivacyCenterError()
    }
}
