package app.superchat

// Every item shares the same (null) content type.
object ChatTimelineContentType : (Any?) -> Any? {
    /**
     * With one shared type, any item can reuse another item's composition.
     */
    override fun invoke(item: Any?): Any? = null
}
