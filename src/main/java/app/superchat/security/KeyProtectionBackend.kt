/*
 * Sources of protection for a wrapping key; the planner marks only SOFTWARE_FALLBACK as degraded.
 */
package app.superchat.security

enum class KeyProtectionBackend {
    PLATFORM_HARDWARE,
    USER_SECRET,
    ENTERPRISE_MANAGED,
    SOFTWARE_FALLBACK,
}
