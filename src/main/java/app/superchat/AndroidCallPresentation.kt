/*
 * Pure helpers for the in-call screen: fitting and placing a draggable self-view, and deciding
 * from call phase, room kind and response actions when to ring, dismiss or close a call.
 * boundedSelfViewSize picks a size, selfViewBounds turns that size into an allowed top-left range,
 * and clamp, positionFor and nearestCorner work within that range.
 */
package app.superchat

import app.superchat.messaging.domain.RoomKind

import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal fun boundedSelfViewSize(
    containerWidth: Float,
    containerHeight: Float,
    desiredWidth: Float,
    desiredHeight: Float,
    horizontalMargin: Float,
    topMargin: Float,
    bottomReserved: Float,
): SelfViewSize {
    // A non-positive desired size returns zero, which also keeps the divisions below from dividing
    // by zero.
    if (desiredWidth <= 0f || desiredHeight <= 0f) return SelfViewSize(0f, 0f)
    val availableWidth = (containerWidth - horizontalMargin.coerceAtLeast(0f) * 2f).coerceAtLeast(0f)
    val availableHeight =
        (containerHeight - topMargin.coerceAtLeast(0f) - bottomReserved.coerceAtLeast(0f))
            .coerceAtLeast(0f)
    // Scales only down, never up, and keeps the aspect ratio. Example: available 368x676 with
    // desired 400x300 gives min(1, 0.92, 2.25) = 0.92, so the result is 368x276.
    val scale = min(1f, min(availableWidth / desiredWidth, availableHeight / desiredHeight)).coerceAtLeast(0f)
    return SelfViewSize(desiredWidth * scale, desiredHeight * scale)
}

internal fun selfViewBounds(
    containerWidth: Float,
    containerHeight: Float,
    viewWidth: Float,
    viewHeight: Float,
    horizontalMargin: Float,
    topMargin: Float,
    bottomReserved: Float,
): SelfViewBounds {
    val left = horizontalMargin.coerceAtLeast(0f)
    val top = topMargin.coerceAtLeast(0f)
    // Right and bottom are lifted to at least left and top, so coerceIn in clamp never gets a
    // minimum above its maximum; a view too large for the space is then pinned at the top-left
    // margin.
    return SelfViewBounds(
        left = left,
        top = top,
        right = (containerWidth - viewWidth - horizontalMargin).coerceAtLeast(left),
        bottom = (containerHeight - viewHeight - bottomReserved).coerceAtLeast(top),
    )
}

internal fun SelfViewBounds.clamp(position: SelfViewPosition): SelfViewPosition =
    SelfViewPosition(
        x = position.x.coerceIn(left, right),
        y = position.y.coerceIn(top, bottom),
    )

internal fun SelfViewBounds.positionFor(corner: SelfViewCorner): SelfViewPosition =
    when (corner) {
        SelfViewCorner.TopStart -> SelfViewPosition(left, top)
        SelfViewCorner.TopEnd -> SelfViewPosition(right, top)
        SelfViewCorner.BottomStart -> SelfViewPosition(left, bottom)
        SelfViewCorner.BottomEnd -> SelfViewPosition(right, bottom)
    }

internal fun SelfViewBounds.nearestCorner(position: SelfViewPosition): SelfViewCorner {
    val clamped = clamp(position)
    // Splits at the midpoint of the allowed range, and a position exactly on it counts as right or
    // bottom. Example: left 16 and right 264 give a midpoint of 140.
    val isRight = clamped.x >= (left + right) / 2f
    val isBottom = clamped.y >= (top + bottom) / 2f
    return when {
        isBottom && isRight -> SelfViewCorner.BottomEnd
        isBottom -> SelfViewCorner.BottomStart
        isRight -> SelfViewCorner.TopEnd
        else -> SelfViewCorner.TopStart
    }
}

fun shouldPlayCallerRingback(outgoing: Boolean, phase: AndroidCallPhase): Boolean =
    outgoing && phase == AndroidCallPhase.Ringing

fun shouldClearActiveCall(phase: AndroidCallPhase): Boolean =
    phase == AndroidCallPhase.Failed || phase == AndroidCallPhase.Ended

fun shouldReportSharedCallFailure(roomKind: RoomKind, outgoing: Boolean): Boolean =
    roomKind == RoomKind.Direct || outgoing

/**
 * Accept dismisses only when the current user acted; decline also dismisses in direct rooms, and
 * end also dismisses in direct rooms or when the initiator acted.
 */
fun shouldDismissIncomingCallForResponse(
    action: String?,
    roomKind: RoomKind,
    actorIsInitiator: Boolean,
    actorIsCurrentUser: Boolean,
): Boolean =
    when (action) {
        "accept" -> actorIsCurrentUser
        "decline" -> roomKind == RoomKind.Direct || actorIsCurrentUser
        "end" -> roomKind == RoomKind.Direct || actorIsInitiator || actorIsCurrentUser
        else -> false
    }

/**
 * Unlike dismissal, an accept never closes the active call, and neither does a decline outside
 * direct rooms.
 */
fun shouldCloseActiveCallForResponse(
    action: String?,
    roomKind: RoomKind,
    actorIsInitiator: Boolean,
    actorIsCurrentUser: Boolean,
): Boolean =
    when (action) {
        "decline" -> roomKind == RoomKind.Direct
        "end" -> roomKind == RoomKind.Direct || actorIsInitiator || actorIsCurrentUser
        else -> false
    }

fun shouldMarkRemoteAcceptedForResponse(action: String?, actorIsCurrentUser: Boolean): Boolean =
    action == "accept" && !actorIsCurrentUser

/**
 * Caps the class name at 80 characters before filtering, keeps letters, digits and underscores,
 * and falls back to Throwable when nothing remains, such as for an anonymous class.
 */
fun sanitizedFailureType(failure: Throwable): String =
    failure.javaClass.simpleName
        .take(80)
        .filter { it.isLetterOrDigit() || it == '_' }
        .ifBlank { "Throwable" }
