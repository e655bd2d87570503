/*
 * Callback that forwards a query string unchanged to searchStandardMessages on the receiver.
 */
package app.superchat

internal class SearchStandardMessagesRef(private val receiver: Any?) :
    Function1<String, Unit> {
    override fun invoke(query: String) {
        (receiver as SuperchatViewModel).searchStandardMessages(query)
    }
}
