package app.superchat

/**
 * Holds eventId and purpose; the call fields may be null.
 */
internal data class AndroidVerifiedPushIntent(
    val eventId: String,
    val callAction: String?,
    val incomingCall: Boolean,
    val callTag: String?,
    val purpose: AndroidPushIntentPurpose,
)
