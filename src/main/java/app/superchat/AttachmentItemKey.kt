package app.superchat

// Maps a lazy list index to the key of the attachment at that index.
class AttachmentItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the key comes from that element.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
