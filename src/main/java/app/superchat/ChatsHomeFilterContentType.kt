/*
 * Turns an index into the content type of the item there.
 */
package app.superchat

class ChatsHomeFilterContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
