/*
 * Maps a list index to a content type by applying contentType to items[index]; the index must be
 * within items.
 */
package app.superchat

internal class RoomMemberContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
