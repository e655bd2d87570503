/*
 * Zero-argument callback forwarding to loadMoreCallOutcomes on the SuperchatViewModel receiver.
 */
package app.superchat

internal class LoadMoreCallOutcomesRef(private val receiver: Any?) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as SuperchatViewModel).loadMoreCallOutcomes()
    }
}
