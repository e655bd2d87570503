/*
 * Maps a list index to a lazy-list key by applying key to items[index].
 */
package app.superchat

internal class RoomMemberKeyLookupAlt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
