package app.superchat

import kotlin.system.exitProcess

/**
 * Fatal-path boundary. It hands the delegate a sanitized copy of the failure,
 * falling back to a fixed exception if sanitizing itself fails.
 */
internal class PrivacySafeUncaughtExceptionHandler(
    private val delegate: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, failure: Throwable) {
        // runCatching also traps errors thrown while sanitizing, such as OutOfMemoryError, and
        // then the preset fallback is used.
        val safe = runCatching { PrivacySafeCrash.sanitize(failure) }
            .getOrDefault(PrivacySafeCrash.fallback)
        // With no delegate the process exits with status 10.
        delegate?.uncaughtException(thread, safe) ?: exitProcess(10)
    }
}
