/*
 * Function object that returns null for any input item.
 */
package app.superchat

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
