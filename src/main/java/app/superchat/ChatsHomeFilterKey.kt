/*
 * Turns an index into the lazy-list key of the item there.
 */
package app.superchat

class ChatsHomeFilterKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
