/*
 * Content-type function that returns null for every nested item, whatever it is.
 */
package app.superchat

object CallsHomeNestedNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
