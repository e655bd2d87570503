/*
 * Content-type function that returns null for every item, whatever it is.
 */
package app.superchat

object CallsHomeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
