/*
 * Maps a list index to a lazy-list key by calling key on items[index].
 */
package app.superchat

internal class RoomMemberKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
