/*
 * Carries only the category in its message, for example superchat_crash:io.
 */
package app.superchat

internal class PrivacySafeCrashException(
    category: String
) : RuntimeException("superchat_crash:$category")
