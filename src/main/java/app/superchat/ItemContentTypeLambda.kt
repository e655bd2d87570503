package app.superchat

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; a null content type is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
