package app.superchat

// Default content type for items() calls that pass none.
object ContactsHomeDiscoveredNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so every item shares one value.
     */
    override fun invoke(missing: Any?): Nothing? = null
}
