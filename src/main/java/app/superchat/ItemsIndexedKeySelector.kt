/*
 * Turns an (index, item) key function into one that takes only an index.
 */
package app.superchat

class ItemsIndexedKeySelector(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
