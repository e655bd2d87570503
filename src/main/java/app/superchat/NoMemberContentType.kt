/*
 * Returns null as the content type for any element passed in.
 */
package app.superchat

object NoMemberContentType : (Any?) -> Any? {
  override fun invoke(element: Any?): Any? = null
}
