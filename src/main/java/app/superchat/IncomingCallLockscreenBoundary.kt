package app.superchat

/**
 * Границы, после которых признак показа поверх экрана блокировки снимается.
 */
enum class IncomingCallLockscreenBoundary { ActivityStopped, Timeout }
