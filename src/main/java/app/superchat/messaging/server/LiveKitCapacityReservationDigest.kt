/*
 * Wraps a string accepted by LeaseBindingHmacPattern, and parse returns null for any other string;
 * two digests are equal exactly when their strings are.
 */
package app.superchat.messaging.server

/** Redacted stable evidence; the value never appears in toString. */
class LiveKitCapacityReservationDigest private constructor(
    internal val value: String,
) {
    /**
     * Exposes the raw string for persistence.
     */
    fun valueForStorage(): String = value

    override fun equals(other: Any?): Boolean =
        other is LiveKitCapacityReservationDigest && value == other.value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = "LiveKitCapacityReservationDigest(REDACTED)"

    companion object {
        fun parse(value: String): LiveKitCapacityReservationDigest? =
            value.takeIf(LeaseBindingHmacPattern::matches)?.let {
                LiveKitCapacityReservationDigest(it)
            }
    }
}
