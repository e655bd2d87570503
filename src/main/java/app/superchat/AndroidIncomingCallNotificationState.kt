/*
 * Keeps the active incoming-call notification tag and a capped, duplicate-free list of suppressed
 * tags; each change returns a new copy, and the encode methods and decode carry the state through
 * strings.
 */
package app.superchat

/**
 * State of the Android incoming-call notification: the call tag currently
 * shown and the most recent call tags whose notification was suppressed.
 */
data class AndroidIncomingCallNotificationState(
    val activeCallTag: String? = null,
    val suppressedCallTags: List<String> = emptyList(),
) {
    /**
     * Returns false with the state unchanged when the tag was suppressed before, so a suppressed
     * call cannot take the notification again.
     */
    fun claim(callTag: String): Pair<AndroidIncomingCallNotificationState, Boolean> {
        require(normalizeAndroidCallTag(callTag) == callTag) { "call_notification_tag_invalid" }
        if (callTag in suppressedCallTags) return this to false
        return copy(activeCallTag = callTag) to true
    }

    /**
     * Moves the tag to the newest end (e.g. [a, b] suppressing a gives [b, a]) and drops the
     * oldest past 128; the Boolean tells whether it was active, and activeCallTag is left as is.
     */
    fun suppress(callTag: String): Pair<AndroidIncomingCallNotificationState, Boolean> {
        require(normalizeAndroidCallTag(callTag) == callTag) { "call_notification_tag_invalid" }
        val wasActive = activeCallTag == callTag
        return copy(
            suppressedCallTags = (suppressedCallTags.filterNot { it == callTag } + callTag)
                .takeLast(MaxSuppressedCallTags),
        ) to wasActive
    }

    fun clearActiveIfOwned(callTag: String): AndroidIncomingCallNotificationState =
        if (activeCallTag == callTag) copy(activeCallTag = null) else this

    /**
     * Suppresses the active tag, if any, so a later claim of that tag is refused.
     */
    fun prepareForSessionTeardown(): AndroidIncomingCallNotificationState {
        val activeTag = activeCallTag ?: return this
        return suppress(activeTag).first
    }

    fun encodeActive(): String? = activeCallTag
    fun encodeSuppressed(): String = suppressedCallTags.joinToString(separator = "\n")

    companion object {
        // Lines that normalize to null are dropped, duplicates keep their first position, and only
        // the last 128 remain.
        fun decode(active: String?, suppressed: String? = null): AndroidIncomingCallNotificationState =
            AndroidIncomingCallNotificationState(
                activeCallTag = normalizeAndroidCallTag(active),
                suppressedCallTags = suppressed.orEmpty()
                    .lineSequence()
                    .mapNotNull(::normalizeAndroidCallTag)
                    .distinct()
                    .toList()
                    .takeLast(MaxSuppressedCallTags),
            )

        private const val MaxSuppressedCallTags = 128
    }
}
