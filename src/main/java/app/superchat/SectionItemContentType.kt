/*
 * Generic index-to-content-type adapter that reads the item at that index.
 */
package app.superchat

class SectionItemContentType<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
