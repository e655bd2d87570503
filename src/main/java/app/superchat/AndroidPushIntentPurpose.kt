/*
 * Lists the purposes a push launch intent can carry, each with the string stored in proof records.
 */
package app.superchat

enum class AndroidPushIntentPurpose(val wireValue: String) {
    MessageOpen("message_open"),
    IncomingOpen("incoming_open"),
    IncomingAnswer("incoming_answer"),
    IncomingDecline("incoming_decline");

    companion object {
        /**
         * Exact match only; null or an unknown string gives null.
         */
        fun fromWireValue(value: String?): AndroidPushIntentPurpose? =
            entries.firstOrNull { it.wireValue == value }
    }
}
