/*
 * Helpers for a message action overlay: which actions show and in what order, how many quick
 * reactions fit in a width, and where the overlay's top sits within its root.
 */
package app.superchat

internal fun messageActionOrder(availability: MessageActionAvailability): List<MessageActionId> = buildList {
    if (!availability.deleted) {
        if (availability.canReply) add(MessageActionId.Reply)
        if (availability.canForward) add(MessageActionId.Forward)
        if (availability.hasText) add(MessageActionId.Copy)
        if (availability.canEdit) add(MessageActionId.Edit)
        if (availability.canSelect) add(MessageActionId.Select)
        if (availability.hasAdditional) add(MessageActionId.More)
        if (availability.canDelete) add(MessageActionId.Delete)
        if (availability.canRetry) add(MessageActionId.Retry)
    }
}

internal fun visibleQuickReactionCount(availableWidthDp: Float, total: Int): Int {
    val buttonWidth = 48f
    // One button's worth of width is held back, so 200dp gives 4 slots minus 1, which is 3, then
    // capped at total; negative widths or totals give 0.
    return ((availableWidthDp.coerceAtLeast(0f) / buttonWidth).toInt() - 1)
        .coerceIn(0, total.coerceAtLeast(0))
}

/**
 * Puts the reaction row just above the anchor, clamped to 0 and to the space left above the
 * content, e.g. anchor 500, root 100, reactions 60 gives 340, capped at 200 when available 800 and
 * content 600.
 */
internal fun messageOverlayTop(
    anchorTopPx: Int,
    rootTopPx: Int,
    reactionHeightPx: Int,
    contentHeightPx: Int,
    availableHeightPx: Int,
): Int = (anchorTopPx - rootTopPx - reactionHeightPx)
    .coerceIn(0, (availableHeightPx - contentHeightPx).coerceAtLeast(0))
