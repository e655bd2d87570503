package app.superchat

/**
 * Holds eventId and purpose; the call fields may be null.
 */
data class AndroidVerifiedPushIntent(
    val eventId: String,
    val callAction: String?,
    val incomingCall: Boolean,
    val callTag: String?,
    val purpose: AndroidPushIntentPurpose,
)

/**
 * Checks the extras of a push launch and derives its purpose: a message open carries neither call
 * action nor call tag; an incoming call's open and answer carry incomingCall and a valid call tag;
 * its decline carries the tag without incomingCall. A purpose that is given must equal the derived
 * one. Anything else gives null.
 */
fun androidVerifiedPushIntent(
    eventId: String?,
    callAction: String?,
    incomingCall: Boolean,
    callTag: String?,
    purpose: String? = null,
): AndroidVerifiedPushIntent? {
    if (eventId == null || !AndroidPushEventIdPattern.matches(eventId)) return null
    val validTag = normalizeAndroidCallTag(callTag)
    if (callTag != null && validTag == null) return null
    val derived = when {
        callAction == null && !incomingCall && validTag == null -> AndroidPushIntentPurpose.MessageOpen
        callAction == null && incomingCall && validTag != null -> AndroidPushIntentPurpose.IncomingOpen
        callAction == CallActionAccept && incomingCall && validTag != null -> AndroidPushIntentPurpose.IncomingAnswer
        callAction == CallActionDecline && !incomingCall && validTag != null -> AndroidPushIntentPurpose.IncomingDecline
        else -> return null
    }
    if (purpose != null && AndroidPushIntentPurpose.fromWireValue(purpose) != derived) return null
    return AndroidVerifiedPushIntent(eventId, callAction, incomingCall, validTag, derived)
}

/**
 * Only an incoming call's open or answer may show over the lockscreen.
 */
fun AndroidVerifiedPushIntent?.shouldAllowVerifiedPushIntentOverLockscreen(): Boolean =
    this != null && (purpose == AndroidPushIntentPurpose.IncomingOpen || purpose == AndroidPushIntentPurpose.IncomingAnswer)
