/*
 * Gives every element a null content type, ignoring its value.
 */
package app.superchat

object NoItemContentType : (Any?) -> Any? {
  override fun invoke(element: Any?): Any? = null
}
