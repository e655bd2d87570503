/*
 * Maps a lazy-list index to the content type of the item at that index.
 */
package app.superchat

class CallsHomeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
