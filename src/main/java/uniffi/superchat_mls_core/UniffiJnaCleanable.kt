/*
 * Adapts a JNA Cleaner registration to UniffiCleaner.Cleanable by delegating clean().
 */
package uniffi.superchat_mls_core

import com.sun.jna.internal.Cleaner

internal class UniffiJnaCleanable(
    private val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
