package app.superchat

class ItemsIndexedNoKey(
    private val items: List<Any?>
) : (Int) -> Any? {
    // No content type is given, so every item reports null.
    override fun invoke(index: Int): Any? {
        // The read still enforces bounds, throwing for an out-of-range index.
        items[index]
        return null
    }
}
