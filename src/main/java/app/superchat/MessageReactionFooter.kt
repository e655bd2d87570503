/*
 * Lays out a chat message's body with a footer below it, and the footer as wrapped reaction chips
 * followed by a delivery receipt. reactionFooterPlacement is a pure flow-layout routine that turns
 * measured child sizes into a footer size and per-child offsets. MessageReactionFooter measures
 * one chip per reaction plus the receipt, asks reactionFooterPlacement where each goes, and places
 * them, so the receipt always lands in the bottom-right corner. MessageBodyWithFooter measures the
 * body first and passes its width to the footer as a minimum, which lets a footer that honors
 * minWidth line its receipt up with the body's right edge.
 */
package app.superchat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp

import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.ReactionDto

/**
 * Wraps items left to right into rows. Example: maxWidth 100, gap 6, rowGap 4, widths 40, 40, 30
 * and heights 20, 20, 16. The second item fits at x 46, ending at 86. The third would end at 122,
 * so it wraps to y 24. The result is width 86 and height 40, and the last item is moved to (56,
 * 24).
 */
internal fun reactionFooterPlacement(
    maxWidth: Int,
    items: List<FooterItemSize>,
    gap: Int,
    rowGap: Int,
    minWidth: Int = 0,
): ReactionFooterPlacement {
    if (items.isEmpty()) return ReactionFooterPlacement(0, 0, emptyList())
    val positions = mutableListOf<FooterItemPosition>()
    var contentWidth = 0
    var y = 0
    var rowHeight = 0
    var x = 0
    for (item in items) {
        // Items wider than the row are treated as exactly maxWidth for wrapping.
        val itemWidth = item.width.coerceAtMost(maxWidth)
        // The x > 0 check means a row's first item is always placed, so an oversized item never
        // produces an empty row.
        if (x > 0 && x + gap + itemWidth > maxWidth) {
            y += rowHeight + rowGap
            rowHeight = 0
            x = 0
        }
        if (x > 0) x += gap
        positions += FooterItemPosition(x, y)
        x += itemWidth
        contentWidth = maxOf(contentWidth, x)
        rowHeight = maxOf(rowHeight, item.height)
    }
    // Clamping minWidth into 0..maxWidth lets the caller stretch the footer without exceeding the
    // row limit.
    val width = maxOf(contentWidth, minWidth.coerceIn(0, maxWidth))
    val height = y + rowHeight
    val last = items.last()
    // The last item is pinned to the bottom-right corner of the footer.
    positions[positions.lastIndex] =
        FooterItemPosition((width - last.width).coerceAtLeast(0), height - last.height)
    return ReactionFooterPlacement(width, height, positions)
}

@Composable
internal fun MessageBodyWithFooter(
    modifier: Modifier = Modifier,
    body: @Composable ColumnScope.() -> Unit,
    footer: @Composable () -> Unit,
) {
    Layout(
        content = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = body)
            Box(contentAlignment = Alignment.TopStart, propagateMinConstraints = true) { footer() }
        },
        modifier = modifier,
    ) { measurables, constraints ->
        val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // The body is measured first because its width becomes the footer's minimum width.
        val body = measurables[0].measure(childConstraints)
        // The Box's propagateMinConstraints passes this minimum on to the footer content.
        val footer = measurables[1].measure(childConstraints.copy(minWidth = body.width))
        val width = constraints.constrainWidth(maxOf(body.width, footer.width))
        // If the constraints clamp the height, the footer can be drawn partly outside the bounds.
        val height = constraints.constrainHeight(body.height + footer.height)
        layout(width, height) {
            body.placeRelative(0, 0)
            // The footer is right-aligned and sits directly under the body.
            footer.placeRelative(width - footer.width, body.height)
        }
    }
}

@Composable
internal fun MessageReactionFooter(
    reactions: List<ReactionDto>,
    time: String,
    state: DeliveryState,
    edited: Boolean,
    own: Boolean,
    onReaction: (String) -> Unit,
    modifier: Modifier = Modifier,
    interactionsEnabled: Boolean = true,
) {
    // Children are one Surface per reaction followed by MessageReceipt, so the receipt is always
    // the last measurable and gets pinned bottom-right.
    Layout(
        content = {
            reactions.forEach { reaction ->
                Surface(
                    onClick = { onReaction(reaction.emoji) },
                    enabled = interactionsEnabled,
                    shape = RoundedCornerShape(14.dp),
                    color = if (reaction.reactedByMe) Color(0xFFD6EBDD) else Color(0xFFF3F5F0),
                    border = BorderStroke(1.dp, if (reaction.reactedByMe) androidPrimary else androidBorder),
                    modifier =
                        Modifier.semantics(mergeDescendants = false) {
                                // This exposes the user's own reaction as selected state to
                                // accessibility services.
                                selected = reaction.reactedByMe
                                // The description reads as emoji, a comma, the count, and a suffix
                                // only for the user's own reaction.
                                contentDescription =
                                    buildString {
                                        append(reaction.emoji)
                                        append(", ")
                                        append(reaction.count)
                                        if (reaction.reactedByMe) append(", ваша реакция")
                                    }
                            },
                ) {
                    Text(
                        "${reaction.emoji} ${reaction.count}",
                        color = androidInk,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                    )
                }
            }
            MessageReceipt(time = time, state = state, edited = edited, showStatus = own)
        },
        modifier = modifier,
    ) { measurables, constraints ->
        val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Minimum constraints are dropped so each chip measures at its natural size.
        val placeables = measurables.map { it.measure(childConstraints) }
        val sizes = placeables.map { FooterItemSize(it.width, it.height) }
        val placement =
            reactionFooterPlacement(
                maxWidth = constraints.maxWidth,
                items = sizes,
                gap = 6.dp.roundToPx(),
                rowGap = 4.dp.roundToPx(),
                minWidth = constraints.minWidth,
            )
        layout(
            constraints.constrainWidth(placement.width),
            constraints.constrainHeight(placement.height),
        ) {
            // Positions line up with placeables by index because reactionFooterPlacement emits
            // exactly one position per item, in input order.
            placeables.forEachIndexed { index, placeable ->
                val position = placement.positions[index]
                placeable.placeRelative(position.x, position.y)
            }
        }
    }
}
