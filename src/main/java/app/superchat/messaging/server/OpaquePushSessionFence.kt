/*
 * Holds a string that ProfilePushOpaqueId accepts; parse is the only way to build one and returns
 * null for a non-matching value, and equality and hashing use the string alone.
 */
package app.superchat.messaging.server

class OpaquePushSessionFence private constructor(
    val value: String,
) {
    override fun equals(other: Any?): Boolean = other is OpaquePushSessionFence && value == other.value

    override fun hashCode(): Int = value.hashCode()

    companion object {
        fun parse(value: String): OpaquePushSessionFence? {
            if (!ProfilePushOpaqueId.matches(value)) return null
            return OpaquePushSessionFence(value)
        }
    }
}
