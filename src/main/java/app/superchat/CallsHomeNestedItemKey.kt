/*
 * Maps an index in a nested lazy list to its item's computed key.
 */
package app.superchat

class CallsHomeNestedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
