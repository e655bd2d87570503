/*
 * Maps a list index to the key computed from the device entry at that index.
 */
package app.superchat

public class DeviceRegistryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    public override fun invoke(p0: Int): Any = key(items[p0])
}
