/*
 * Wraps two supplied functions so callers read or replace a cached payload through one object.
 */
package app.superchat

internal class AndroidProfileCacheHandle(
    private val readPayload: () -> ByteArray?,
    private val replacePayload: (ByteArray) -> Boolean,
) {
    fun read(): ByteArray? = readPayload()
    fun replace(payload: ByteArray): Boolean = replacePayload(payload)
}
