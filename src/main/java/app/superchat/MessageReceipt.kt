/*
 * Renders a chat message's time and delivery-status icon, and decides whether that receipt sits
 * beside the last text line or below the text. CompactMessageText measures the message text and a
 * MessageReceipt row, passes their sizes to receiptPlacement, then places both children at the
 * returned offsets. receiptPlacement uses only integer arithmetic and no Compose types, so it can
 * be called with plain numbers. MessageReceipt draws its status icon on a 24-unit grid scaled to
 * the canvas, using the local drawPath helper, and takes its accessibility text from
 * receiptDescription.
 */
package app.superchat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.superchat.messaging.domain.DeliveryState

import kotlin.math.ceil

/** Pure receipt placement: beside the last text line when it fits there, otherwise below the text. */
fun receiptPlacement(
    maxWidth: Int,
    textWidth: Int,
    textHeight: Int,
    lastRight: Int,
    lastHeight: Int,
    receiptWidth: Int,
    receiptHeight: Int,
    gap: Int,
    rtl: Boolean = false
): ReceiptPlacement {
    // Same-line placement needs left-to-right text, room for the gap plus receipt after the last
    // line's right edge, and a receipt no taller than that line. For example, maxWidth 300,
    // lastRight 200, gap 8 and receiptWidth 60 give 268 ≤ 300, so it fits. Right-to-left text
    // always wraps below.
    val sameLine = !rtl && lastRight + gap + receiptWidth <= maxWidth &&
        receiptHeight <= lastHeight
    // Continuing the example, textWidth 250 against 268 gives width 268. The result is never wider
    // than maxWidth.
    val width = maxOf(textWidth, if (sameLine) lastRight + gap + receiptWidth else receiptWidth)
        .coerceAtMost(maxWidth)
    // Only the wrapped case grows the height, by the receipt's height.
    val height = textHeight + if (sameLine) 0 else receiptHeight
    // x right-aligns the receipt and clamps to 0 when the receipt is wider than the capped width.
    // y bottom-aligns it, so on the same line it sits in the last line's band.
    return ReceiptPlacement(
        width = width,
        height = height,
        x = (width - receiptWidth).coerceAtLeast(0),
        y = height - receiptHeight,
    )
}

/**
 * The when has no else branch, so any new DeliveryState value must get a label here. The result is
 * used as the status icon's content description.
 */
fun receiptDescription(state: DeliveryState): String = when (state) {
    DeliveryState.Sending -> "Отправляется"
    DeliveryState.Sent -> "Отправлено"
    DeliveryState.Delivered -> "Доставлено"
    DeliveryState.Read -> "Прочитано"
    DeliveryState.Failed -> "Не отправлено"
}

/** Double check signals Delivered/Read; Read is additionally drawn in a distinct green. */
@Composable
fun MessageReceipt(
    time: String,
    state: DeliveryState,
    edited: Boolean,
    modifier: Modifier = Modifier,
    showStatus: Boolean = true,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When edited is true, the edited label comes before the time, joined by " · ". Otherwise
        // only the time is shown.
        Text(
            listOfNotNull(if (edited) "изменено" else null, time).joinToString(" · "),
            color = Color(0xFF59675F),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
        )
        // With showStatus false, no icon is drawn and no content description is attached.
        if (showStatus) Canvas(
            Modifier
                .size(16.dp)
                .semantics { contentDescription = receiptDescription(state) },
            onDraw = {
                val stroke = when (state) {
                    DeliveryState.Read -> Color(0xFF16883F)
                    DeliveryState.Failed -> androidError
                    else -> Color(0xFF7C8580)
                }
                val factor = size.width / 24f
                when (state) {
                    // Sending and Failed share a ring of radius 9 grid units. Sending adds a bent
                    // two-segment stroke from the centre. Failed adds a vertical stroke with a dot
                    // below it.
                    DeliveryState.Sending, DeliveryState.Failed -> {
                        drawCircle(stroke, 9f * factor, style = Stroke(1.8f * factor))
                        if (state == DeliveryState.Sending) {
                            drawPath(12f, 7f, 12f, 12f, 15f, 14f, color = stroke, factor = factor)
                        } else {
                            drawPath(12f, 7f, 12f, 13f, color = stroke, factor = factor)
                            drawCircle(stroke, factor, Offset(12f * factor, 17f * factor))
                        }
                    }
                    DeliveryState.Sent -> drawPath(5f, 12f, 9f, 16f, 19f, 6f, color = stroke, factor = factor)
                    else -> {
                        // Delivered and Read both draw two checks offset by 7 grid units. They
                        // differ only in the stroke colour chosen above.
                        drawPath(1f, 12f, 5f, 16f, 15f, 6f, color = stroke, factor = factor)
                        drawPath(8f, 12f, 12f, 16f, 22f, 6f, color = stroke, factor = factor)
                    }
                }
            }
        )
    }
}

/** Strokes a polyline through x/y pairs given on a 24-unit grid, scaled by [factor]. */
private fun DrawScope.drawPath(vararg points: Float, color: Color, factor: Float) {
    // Points are interleaved x,y pairs, so an even count of at least two is expected. The first
    // pair moves the pen, and each later pair adds a line segment.
    val path = Path().apply {
        moveTo(points[0] * factor, points[1] * factor)
        (2..points.lastIndex step 2).forEach { lineTo(points[it] * factor, points[it + 1] * factor) }
    }
    // The line width matches the ring's 1.8 grid units, so checks and circles render equally
    // thick.
    drawPath(path, color, style = Stroke(
        1.8f * factor,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    ))
}

/** Flowing text plus a measured inline receipt that either shares the tail line or safely wraps. */
@Composable
fun CompactMessageText(
    text: AnnotatedString,
    color: Color,
    time: String,
    state: DeliveryState,
    edited: Boolean,
    showStatus: Boolean = true,
) {
    val measurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.bodyMedium
    // The measure policy reads measurables by index, so the children must stay in this order: text
    // first, receipt second.
    Layout(
        content = {
            Text(text, color = color, style = style)
            MessageReceipt(time, state, edited, showStatus = showStatus)
        },
        measurePolicy = remember(measurer, text, style) { MeasurePolicy { measurables, constraints ->
            val unconstrained = constraints.copy(minWidth = 0, minHeight = 0)
            val receipt = measurables[1].measure(unconstrained)
            val textPlaceable = measurables[0].measure(unconstrained)
            // A second TextMeasurer pass at the placed width gives line metrics the Text placeable
            // does not expose. Coercing to at least 1 avoids a zero max width for empty text.
            val measured = measurer.measure(
                text,
                style,
                constraints = Constraints(maxWidth = textPlaceable.width.coerceAtLeast(1))
            )
            // Clamping keeps the line index from dropping to -1 when lineCount is 0.
            val lastLine = (measured.lineCount - 1).coerceAtLeast(0)
            val placement = receiptPlacement(
                maxWidth = constraints.maxWidth,
                textWidth = textPlaceable.width,
                textHeight = textPlaceable.height,
                lastRight = ceil(measured.getLineRight(lastLine)).toInt(),
                lastHeight = (measured.getLineBottom(lastLine) - measured.getLineTop(lastLine)).toInt(),
                receiptWidth = receipt.width,
                receiptHeight = receipt.height,
                gap = 8.dp.roundToPx(),
                rtl = measured.getParagraphDirection(measured.getLineStart(lastLine)) ==
                    ResolvedTextDirection.Rtl,
            )
            // Constraining the size can enlarge it to the parent's minimums. The receipt keeps its
            // computed offset rather than moving to the new right edge.
            layout(
                constraints.constrainWidth(placement.width),
                constraints.constrainHeight(placement.height)
            ) {
                textPlaceable.place(0, 0)
                receipt.place(placement.x, placement.y)
            }
        } }
    )
}
