package app.superchat

// Item lookup that yields null for every item.
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, including null, yields the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
