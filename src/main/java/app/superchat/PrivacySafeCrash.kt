/*
 * Builds replacement throwables for crash reporting: sanitize classifies the failure by type and
 * copies filtered, file-less frames onto a new exception, while fallback is a fixed substitute.
 */
package app.superchat

import java.io.IOException

/** Maps a crash to a stable category and keeps only allowlisted stack frames, dropping exception messages. */
internal object PrivacySafeCrash {
    /**
     * Built once when the object initializes, with the same placeholder frame that sanitize uses
     * when no frame survives.
     */
    val fallback: Throwable = PrivacySafeCrashException(category = "unexpected").apply {
        stackTrace = arrayOf(StackTraceElement("app.superchat.CrashBoundary", "uncaught", null, -1))
    }

    fun sanitize(failure: Throwable): Throwable {
        // The first matching branch wins, so NumberFormatException, a subclass of
        // IllegalArgumentException, maps to input_contract.
        val category = when (failure) {
            is OutOfMemoryError -> "resource_exhausted"
            is StackOverflowError -> "stack_overflow"
            is SecurityException -> "security"
            is IOException -> "io"
            is LinkageError -> "native_or_linkage"
            is IllegalArgumentException -> "input_contract"
            is IllegalStateException -> "state"
            else -> "unexpected"
        }
        return PrivacySafeCrashException(category).apply {
            // Each kept frame loses its file name and keeps its original order; with 60 allowed
            // frames, only the first 48 remain.
            stackTrace = failure.stackTrace
                .asSequence()
                .filter { frame -> AllowedStackPrefixes.any(frame.className::startsWith) }
                .take(48)
                .map { frame ->
                    StackTraceElement(
                        frame.className,
                        frame.methodName,
                        null,
                        frame.lineNumber
                    )
                }
                .toList()
                .ifEmpty {
                    // A trace with no allowed frame still gets one placeholder frame.
                    listOf(StackTraceElement("app.superchat.CrashBoundary", "uncaught", null, -1))
                }.toTypedArray()
        }
    }
}
