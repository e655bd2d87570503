/*
 * Registers cleanup tasks with JNA's cleaner and wraps each registration, so callers only ever see
 * UniffiCleaner.Cleanable.
 */
package uniffi.superchat_mls_core

import com.sun.jna.internal.Cleaner

/**
 * Fallback for runtimes without java.lang.ref.Cleaner: JNA's own cleaner, with the same contract.
 */
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = Cleaner.getCleaner()

    /**
     * The task runs once value becomes unreachable, unless clean() on the returned handle runs it
     * first.
     */
    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable = UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}
