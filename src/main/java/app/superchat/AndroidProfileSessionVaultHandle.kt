/*
 * Exposes three injected callbacks as read, replace and clear, hiding from callers how the vault
 * stores its bytes.
 */
package app.superchat

internal class AndroidProfileSessionVaultHandle internal constructor(
    private val readValue: () -> ByteArray?,
    private val replaceValue: (ByteArray) -> Boolean,
    private val clearValue: () -> Boolean,
) {
    fun read(): ByteArray? = readValue()
    fun replace(value: ByteArray): Boolean = replaceValue(value)
    fun clear(): Boolean = clearValue()
}
