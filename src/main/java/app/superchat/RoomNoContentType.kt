package app.superchat

// Default content type: every room item has none.
object RoomNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rooms share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
