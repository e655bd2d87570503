/*
 * Wraps a pool id string that only parse can create; equality and hashing use that string alone.
 */
package app.superchat.messaging.server

/** Validated capacity pool identifier. */
class CapacityPoolId private constructor(val value: String) {
    override fun equals(other: Any?): Boolean = other is CapacityPoolId && value == other.value

    override fun hashCode(): Int = value.hashCode()

    companion object {
        // Gives null for any string the pattern rejects.
        internal fun parse(value: String): CapacityPoolId? =
            if (CapacityPoolIdPattern.matches(value)) CapacityPoolId(value) else null
    }
}
