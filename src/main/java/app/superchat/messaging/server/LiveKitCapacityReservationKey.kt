package app.superchat.messaging.server

/** Validated reservation identity; only parse can create one. */
class LiveKitCapacityReservationKey private constructor(
    internal val value: String,
) {

    companion object {
        /**
         * Returns null unless the whole string matches the key pattern; nothing is trimmed first.
         */
        fun parse(value: String): LiveKitCapacityReservationKey? =
            value.takeIf(LiveKitCapacityReservationKeyPattern::matches)?.let {
                LiveKitCapacityReservationKey(it)
            }
    }
}
