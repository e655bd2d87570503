/*
 * Maps a list index to a content type by calling contentType on items[index]; an index outside the
 * list throws.
 */
package app.superchat

internal class RoomMemberContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
