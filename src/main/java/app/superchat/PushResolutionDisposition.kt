/*
 * Two constants: Retry has ordinal 0 and PermanentDrop has ordinal 1.
 */
package app.superchat

enum class PushResolutionDisposition {
    Retry,
    PermanentDrop,
}
