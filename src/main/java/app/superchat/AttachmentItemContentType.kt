package app.superchat

// Maps a lazy list index to the content type of the attachment at that index.
class AttachmentItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the type comes from that element.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
