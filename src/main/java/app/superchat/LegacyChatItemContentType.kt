/*
 * Maps a list index to the content type of the chat message at that index.
 */
package app.superchat

public class LegacyChatItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    public override fun invoke(p0: Int): Any? = contentType(items[p0])
}
