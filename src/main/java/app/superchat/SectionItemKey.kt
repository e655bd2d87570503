/*
 * Generic index-to-key adapter that applies the key function to items[index].
 */
package app.superchat

class SectionItemKey<T>(
  private val key: (T) -> Any?,
  private val items: List<T>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
