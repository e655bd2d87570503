/*
 * Holds the push-notification helpers for call tags, launch keys and incoming-call cancellation. A
 * call tag is made by hashing an invitation id, and incoming tags are checked against the same
 * shape. Launches are keyed as "eventId|action": recordPushLaunchDurably compares that key with
 * the completed and pending entries of the inbox state, and decodePushLaunch parses it back. The
 * cancel helpers all remove the one shared incoming-call notification id, through
 * AndroidIncomingCallNotificationOwner.
 */
package app.superchat

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import java.security.MessageDigest
import java.util.Base64

private const val ActiveIncomingCallTagKey = "active-incoming-call-tag-v1"
private const val AndroidCallTagDomain = "superchat-call-notification-v1"
private const val AndroidCallTagPrefix = "ct1_"
private const val AndroidPushPreferences = "superchat-push-v2"
const val CallActionAccept = "accept"
const val CallActionDecline = "decline"
const val IncomingCallNotificationId = 42012
const val PushCallActionExtra = "app.superchat.PUSH_CALL_ACTION"
const val PushEventExtra = "app.superchat.PUSH_EVENT_ID"
const val PushIncomingCallExtra = "app.superchat.PUSH_INCOMING_CALL"
private const val SuppressedIncomingCallTagsKey = "suppressed-incoming-call-tags-v1"
const val TrustedDeviceApprovalNotificationId = 42013
const val TrustedDeviceApprovalOpenExtra = "app.superchat.OPEN_TRUSTED_DEVICE_APPROVAL"

// Prefix followed by an unpadded URL-safe Base64 SHA-256 digest.
private val AndroidCallTagPattern = Regex("^ct1_[A-Za-z0-9_-]{43}$")

// Server event ids: a letter or digit, then 7 to 127 letters, digits, '.', '_' or '-'.
internal val AndroidPushEventIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{7,127}$")

// Proof ids are random UUIDs in their lower-case string form.
internal val AndroidPushProofIdPattern = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

/**
 * Returns the unchanged state unless persist reports success, and the disposition tells the caller
 * why. For example, a launch ("evt12345", null) has the key "evt12345|open"; if that key is
 * already in completedKeys, persist is never called.
 */
fun recordPushLaunchDurably(
    current: AndroidPushInboxState,
    launch: AndroidPushLaunch,
    persist: (AndroidPushInboxState) -> Boolean,
): Pair<AndroidPushInboxState, AndroidPushRecordDisposition> {
    val key = launch.storageKey()
    if (key in current.completedKeys) return current to AndroidPushRecordDisposition.AlreadyCompleted
    if (current.pending.any { it.storageKey() == key }) {
        return current to AndroidPushRecordDisposition.AlreadyPending
    }

    // Only the new state is used; the second value from record is ignored.
    val (next, _) = current.record(launch)
    return if (persist(next)) {
        next to AndroidPushRecordDisposition.NewlyPersisted
    } else {
        // Keeping the old state on failure means the returned state never holds a launch that was
        // not persisted.
        current to AndroidPushRecordDisposition.PersistenceFailed
    }
}

/**
 * The whole string must match the pattern; null or any other string gives null.
 */
fun normalizeAndroidCallTag(value: String?): String? =
    if (value != null && AndroidCallTagPattern.matches(value)) value else null

/**
 * Both conditions must hold: the flag is exactly "1" and the tag is well formed.
 */
fun shouldCancelIncomingCallNotification(cancelIncoming: String?, callTag: String?): Boolean =
    cancelIncoming == "1" && normalizeAndroidCallTag(callTag) != null

/**
 * The length must be 20 to 4096 inclusive, and any whitespace or control character rejects the
 * value; an accepted value is returned as is, not trimmed.
 */
fun normalizeAndroidPushRegistrationIdentifier(value: String): String? {
    if (value.length !in 20..4096) return null
    if (value.any { it.isWhitespace() || it.isISOControl() }) return null
    return value
}

/**
 * The domain string and a NUL separator come before the id in the hashed input. SHA-256 gives 32
 * bytes, which encode to 43 unpadded characters, so the result always matches
 * AndroidCallTagPattern. A blank id throws IllegalArgumentException.
 */
fun androidCallTagForInvitationId(invitationId: String): String {
    require(invitationId.isNotBlank()) { "call_invitation_id_required" }
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$AndroidCallTagDomain\u0000$invitationId".toByteArray(Charsets.UTF_8))
    return AndroidCallTagPrefix + Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
}

/**
 * A null action is written as "open", and decodePushLaunch turns it back into null.
 */
internal fun AndroidPushLaunch.storageKey(): String = "$eventId|${callAction ?: "open"}"

internal fun decodePushLaunch(value: String): AndroidPushLaunch? {
    // Event ids cannot contain '|', so the last separator splits the key correctly; a missing or
    // leading '|' gives a separator of 0 or less and is rejected.
    val separator = value.lastIndexOf('|')
    if (separator <= 0) return null
    val eventId = value.substring(0, separator)
    // For example, "abc12345|accept" decodes to ("abc12345", "accept"), and "abc12345|open"
    // decodes to ("abc12345", null).
    val callAction = value.substring(separator + 1).takeUnless { it == "open" }
    if (!AndroidPushEventIdPattern.matches(eventId)) return null
    // Any action other than open, accept or decline is rejected.
    if (callAction !in setOf(null, CallActionAccept, CallActionDecline)) return null
    return AndroidPushLaunch(eventId, callAction)
}

fun cancelIncomingCallNotification(context: Context) {
    AndroidIncomingCallNotificationOwner.clear(context) {
        NotificationManagerCompat.from(context).cancel(IncomingCallNotificationId)
    }
}

/**
 * A blank invitation id throws here, before any notification is touched.
 */
fun cancelIncomingCallNotificationForInvitation(context: Context, invitationId: String): Boolean =
    cancelIncomingCallNotificationIfOwned(context, androidCallTagForInvitationId(invitationId))

/**
 * The Boolean result comes from the owner's cancelIfOwned.
 */
fun cancelIncomingCallNotificationIfOwned(context: Context, callTag: String): Boolean =
    AndroidIncomingCallNotificationOwner.cancelIfOwned(context, callTag) {
        NotificationManagerCompat.from(context).cancel(IncomingCallNotificationId)
    }
