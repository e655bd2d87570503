/*
 * Callback that forwards a search query string to searchDirectory unchanged.
 */
package app.superchat

internal class SearchDirectoryRef(private val receiver: Any?) :
    Function1<String, Unit> {
    override fun invoke(query: String) {
        (receiver as SuperchatViewModel).searchDirectory(query)
    }
}
