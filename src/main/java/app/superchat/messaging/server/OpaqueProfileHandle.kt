/*
 * Holds a string that ProfilePushOpaqueId accepts; with the constructor private, parse is the only
 * way to build one and returns null for a non-matching value, and equality compares the string.
 */
package app.superchat.messaging.server

class OpaqueProfileHandle private constructor(
    val value: String,
) {
    override fun equals(other: Any?): Boolean = other is OpaqueProfileHandle && value == other.value

    override fun hashCode(): Int = value.hashCode()

    companion object {
        fun parse(value: String): OpaqueProfileHandle? {
            if (!ProfilePushOpaqueId.matches(value)) return null
            return OpaqueProfileHandle(value)
        }
    }
}
