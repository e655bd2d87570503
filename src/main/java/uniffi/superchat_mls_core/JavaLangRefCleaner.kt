/*
 * Adapts java.lang.ref.Cleaner to UniffiCleaner, running cleanUpTask after value becomes phantom
 * reachable.
 */
package uniffi.superchat_mls_core

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable = JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
