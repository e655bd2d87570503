/*
 * Shows a full-screen dialog of actions for one chat message: a dimming scrim, an optional quick
 * reaction bar, a scrollable copy of the message, and an action menu. MessageActionsOverlay
 * measures its container's window top and its own column height into state. It passes both to
 * messageOverlayTop, so the column's vertical offset settles after the first layout pass. The
 * showMore state switches the menu between the primary actions from messageActionOrder and the
 * caller's additional actions. Back presses and dismiss requests close that submenu first. Every
 * reaction or action, except More and Back, calls onDismiss before forwarding the choice.
 */
package app.superchat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlin.math.roundToInt

/**
 * Lays out the quick reactions as 48dp chips in a rounded surface at most 352dp wide, followed by
 * a button that opens the full picker. Reactions found in selectedReactions get a primaryContainer
 * background and are marked selected for accessibility.
 */
@Composable
fun QuickReactionBar(
    onReaction: (String) -> Unit,
    onOpenPicker: () -> Unit,
    modifier: Modifier = Modifier,
    selectedReactions: Set<String> = emptySet(),
    reactions: List<String> = DefaultQuickReactions,
) {
    BoxWithConstraints(modifier = modifier.widthIn(max = 352.dp)) {
        // The 8dp subtracted matches the Row's 4dp padding on each side. For example, a 352dp
        // limit passes 344f with the list size, and the result limits how many chips are taken.
        val count = visibleQuickReactionCount((maxWidth - 8.dp).value, reactions.size)
        Surface(
            shape = RoundedCornerShape(30.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 5.dp,
        ) {
            Row(modifier = Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // take keeps list order, so when space is short the reactions near the end of the
                // list are dropped first.
                reactions.take(count).forEach { reaction ->
                    val isSelected = reaction in selectedReactions
                    val background = if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .background(background, RoundedCornerShape(24.dp))
                            .semantics {
                                selected = isSelected
                                // Each chip is announced with a fixed localized prefix followed by
                                // the emoji itself.
                                contentDescription = "Реакция $reaction"
                            }
                            .clickable { onReaction(reaction) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(reaction, fontSize = 25.sp)
                    }
                }
                // The picker button is drawn after the chips whatever count comes out, so every
                // emoji stays reachable.
                IconButton(onClick = onOpenPicker, modifier = Modifier.size(48.dp)) {
                    Icon(
                        Icons.Outlined.AddReaction,
                        contentDescription = "Открыть все emoji",
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}

/**
 * The order here sets which reactions survive on narrow screens, because the bar drops entries
 * from the end.
 */
val DefaultQuickReactions = listOf("👍", "❤️", "😂", "😮", "🙏", "🔥")

/**
 * anchorBounds is read in window pixels. Its top places the message and its width sizes the
 * bubble; when null, the top falls back to the container's top and the width to 306dp.
 */
@Composable
fun MessageActionsOverlay(
    anchorBounds: Rect?,
    own: Boolean,
    availability: MessageActionAvailability,
    onDismiss: () -> Unit,
    onAction: (MessageActionId) -> Unit,
    onReaction: (String) -> Unit,
    onOpenReactionPicker: () -> Unit,
    additionalActions: List<AdditionalMessageAction> = emptyList(),
    selectedReactions: Set<String> = emptySet(),
    messageContent: @Composable () -> Unit,
) {
    // false shows the primary actions and true shows additionalActions. It is held with remember
    // only, so it resets when the overlay leaves composition.
    var showMore by remember { mutableStateOf(false) }
    // The first dismiss request while the submenu is open only returns to the primary list. A
    // second request closes the overlay.
    Dialog(
        onDismissRequest = { if (showMore) showMore = false else onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val view = LocalView.current
        // The window is found only when the view's parent is a DialogWindowProvider. Otherwise it
        // is null and the dim amount is left unchanged.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // The overlay draws its own scrim, so the dialog window is not dimmed.
        SideEffect { dialogWindow?.setDimAmount(0f) }
        // Mirrors onDismissRequest so that back behaves the same whichever handler receives it.
        BackHandler { if (showMore) showMore = false else onDismiss() }
        // With a null indication, a tap on the scrim gives no ripple. A scrim tap calls onDismiss
        // directly, even while the submenu is open.
        val scrimInteractionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(interactionSource = scrimInteractionSource, indication = null, onClick = onDismiss)
                .safeDrawingPadding()
                .imePadding()
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Holds the window y of the padded container, measured after the safe-drawing, IME and
            // 12dp insets. It stays 0 until the first layout.
            var anchorWindowTopPx by remember { mutableIntStateOf(0) }
            // Holds the measured height of the whole reaction/bubble/menu column. It is 0 on the
            // first pass, so the first offset is computed without it.
            var menuHeightPx by remember { mutableIntStateOf(0) }
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .onGloballyPositioned { coordinates ->
                        anchorWindowTopPx = coordinates.positionInWindow().y.roundToInt()
                    },
            ) {
                val density = LocalDensity.current
                val containerHeightPx = with(density) { maxHeight.roundToPx() }
                // Only a finite, positive anchor width is used. A zero-width anchor such as left
                // 40, right 40 falls back to 306dp.
                val bubbleWidthPx = anchorBounds?.let { (it.right - it.left).takeIf(Float::isFinite)?.takeIf { width -> width > 0f } } ?: with(density) { 306.dp.toPx() }
                // Clamped to the container width, to 352dp, and to at least 0dp.
                val bubbleWidth = with(density) { bubbleWidthPx.toDp() }.coerceAtMost(minOf(maxWidth, 352.dp)).coerceAtLeast(0.dp)
                // Deleted messages show no reaction bar, so they reserve no toolbar height and use
                // a smaller gap.
                val toolbarHeight = if (availability.deleted) 0.dp else 56.dp
                val toolbarGap = if (availability.deleted) 8.dp else 16.dp
                val toolbarInset = if (availability.deleted) 0.dp else 8.dp + toolbarHeight
                // Example: with 700dp available and a message that is not deleted, 700 − 56 − 16 =
                // 628dp. The bubble may then take up to about 219.8dp (35%) and the menu up to
                // 408.2dp (65%).
                val maxContentHeight = (maxHeight - toolbarHeight - toolbarGap).coerceAtLeast(0.dp)
                // With no anchor, the message top equals the container top, so it sits at the top
                // edge.
                val messageTopWindowPx = anchorBounds?.top?.roundToInt() ?: anchorWindowTopPx
                // All arguments are pixels. anchorTopPx and rootTopPx are both window coordinates,
                // and contentHeightPx comes from the previous measurement.
                val messageTopPx = messageOverlayTop(
                    anchorTopPx = messageTopWindowPx,
                    rootTopPx = anchorWindowTopPx,
                    reactionHeightPx = with(density) { toolbarInset.roundToPx() },
                    contentHeightPx = menuHeightPx,
                    availableHeightPx = containerHeightPx,
                )
                // Own messages align to the end edge and others to the start edge. onSizeChanged
                // writes the height back into menuHeightPx, which triggers the recomposition that
                // corrects the offset.
                Column(
                    modifier = Modifier
                        .align(if (own) Alignment.TopEnd else Alignment.TopStart)
                        .offset { IntOffset(0, messageTopPx) }
                        .widthIn(max = 352.dp)
                        .fillMaxWidth()
                        .onSizeChanged { menuHeightPx = it.height }
                        // Swallows taps so they don't reach the scrim.
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = if (own) Alignment.End else Alignment.Start,
                ) {
                    // The reaction bar is hidden for deleted messages, matching the zero toolbar
                    // height reserved above.
                    if (!availability.deleted) {
                        // Both callbacks dismiss the overlay first, then forward the chosen
                        // reaction or open the picker.
                        QuickReactionBar(
                            onReaction = {
                                onDismiss()
                                onReaction(it)
                            },
                            onOpenPicker = {
                                onDismiss()
                                onOpenReactionPicker()
                            },
                            selectedReactions = selectedReactions,
                        )
                    }
                    // propagateMinConstraints passes the fixed bubble width to messageContent as
                    // its minimum. Tall content is capped at 35% of the content height and
                    // scrolls.
                    Box(
                        modifier = Modifier
                            .width(bubbleWidth)
                            .heightIn(max = maxContentHeight * 0.35f)
                            .verticalScroll(rememberScrollState()),
                        propagateMinConstraints = true,
                    ) { messageContent() }

                    // The menu always aligns to the column's end edge, for own and other messages
                    // alike. It is at most 288dp wide and capped at 65% of the content height,
                    // scrolling past that.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.End)
                            .widthIn(max = 288.dp)
                            .fillMaxWidth()
                            .heightIn(max = maxContentHeight * 0.65f),
                        shape = RoundedCornerShape(20.dp),
                        color = MaterialTheme.colorScheme.surface,
                        shadowElevation = 8.dp,
                    ) {
                        Column(
                            Modifier
                                .verticalScroll(rememberScrollState())
                                .padding(vertical = 4.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            if (showMore) {
                                // Back only returns to the primary list; it does not dismiss.
                                ActionRow("Назад", Icons.AutoMirrored.Outlined.ArrowBack, onClick = { showMore = false })
                                HorizontalDivider()
                                // Additional actions are shown without icons, and each one
                                // dismisses the overlay before running its own onClick.
                                additionalActions.forEach { action ->
                                    ActionRow(action.label) {
                                        onDismiss()
                                        action.onClick()
                                    }
                                }
                            } else {
                                // hasAdditional is always replaced by whether additionalActions is
                                // non-empty, overriding any value the caller set in availability.
                                messageActionOrder(availability.copy(hasAdditional = additionalActions.isNotEmpty())).forEach { id ->
                                    if (id == MessageActionId.Delete) HorizontalDivider(Modifier.padding(vertical = 4.dp))
                                    // Delete is drawn in the destructive colour below a divider.
                                    // More opens the submenu instead of reaching onAction, and
                                    // every other id dismisses the overlay first.
                                    ActionRow(label(id), icon(id), id == MessageActionId.Delete) {
                                        if (id == MessageActionId.More) showMore = true
                                        else {
                                            onDismiss()
                                            onAction(id)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one menu row at least 48dp tall; the whole row is clickable. The optional icon has no
 * content description, since the label text already describes the row. Destructive rows tint both
 * the icon and the label with the error colour.
 */
@Composable
private fun ActionRow(
    label: String,
    icon: ImageVector? = null,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = color,
            )
            Spacer(Modifier.width(12.dp))
        }
        Text(label, color = color, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Used as an expression, this when must cover every MessageActionId, so adding an id requires
 * adding its label here.
 */
private fun label(id: MessageActionId) = when (id) {
    MessageActionId.Reply -> "Ответить"
    MessageActionId.Forward -> "Переслать"
    MessageActionId.Copy -> "Скопировать текст"
    MessageActionId.Edit -> "Изменить"
    MessageActionId.Select -> "Выбрать"
    MessageActionId.More -> "Ещё"
    MessageActionId.Delete -> "Удалить"
    MessageActionId.Retry -> "Повторить отправку"
}

/**
 * Like label, this must cover every MessageActionId, so each new id also needs an icon here.
 */
private fun icon(id: MessageActionId): ImageVector = when (id) {
    MessageActionId.Reply -> Icons.AutoMirrored.Outlined.Reply
    MessageActionId.Forward -> Icons.AutoMirrored.Outlined.Forward
    MessageActionId.Copy -> Icons.Outlined.ContentCopy
    MessageActionId.Edit -> Icons.Outlined.Edit
    MessageActionId.Select -> Icons.Outlined.CheckCircleOutline
    MessageActionId.More -> Icons.Outlined.MoreHoriz
    MessageActionId.Delete -> Icons.Outlined.Delete
    MessageActionId.Retry -> Icons.Outlined.Refresh
}
