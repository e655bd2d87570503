/*
 * Adapts a java.lang.ref.Cleaner registration to UniffiCleaner.Cleanable by delegating clean().
 */
package uniffi.superchat_mls_core

import java.lang.ref.Cleaner

/**
 * clean() runs the registered task at most once, whether called here or by the Cleaner.
 */
internal class JavaLangRefCleanable(
    val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
