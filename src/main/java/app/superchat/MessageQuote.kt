/*
 * Draws a tappable quote block showing an author line and an excerpt, used to show a quoted
 * message. The modifier chain runs in order: clip to a rounded shape, tint, an optional click
 * handler, the leading bar, then inner padding. Click handling is only attached when onClick is
 * given, so the block stays inert otherwise. Text lines are capped and ellipsized so the block has
 * a fixed maximum height.
 */
package app.superchat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The enabled flag only has effect when onClick is non-null; own picks the second tint for the
 * sender's own messages.
 */
@Composable
fun MessageQuote(
    author: String,
    excerpt: String,
    own: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // Tinted quote block with a primary-colored bar along its leading edge;
    // the author is shown in the primary color, the excerpt in ink.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(Color(if (own) 0xFFD8E7D3 else 0xFFEAF1EC))
            .let { base -> if (onClick != null) base.clickable(enabled = enabled, onClick = onClick) else base }
            .drawBehind {
                // Drawn inside the clip, so the rounded corners trim the bar too; the 10dp start
                // padding leaves 7dp between bar and text.
                drawRect(androidPrimary, topLeft = Offset.Zero, size = Size(width = 3.dp.toPx(), height = size.height))
            }
            .padding(start = 10.dp, top = 5.dp, end = 8.dp, bottom = 5.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Author is held to one line so long names cannot push the excerpt down.
        Text(
            text = author,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = androidPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Two lines here plus the author line cap the quote at three text lines.
        Text(
            text = excerpt,
            style = MaterialTheme.typography.bodySmall,
            color = androidInk,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
