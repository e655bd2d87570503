/*
 * Builds the brand wordmark as an annotated string with only its middle letters in bold, then
 * renders it in a Compose Text with a default colour and title style that callers can override.
 */
package app.superchat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

fun brandWordmarkText(): AnnotatedString =
    buildAnnotatedString {
        append("su")
        // Only this middle segment carries bold weight; the outer segments take whatever weight
        // the Text style supplies.
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append("perch")
        }
        append("at")
    }

@Composable
fun BrandWordmark(
    modifier: Modifier = Modifier,
    color: Color = androidPrimary,
    style: TextStyle = MaterialTheme.typography.titleLarge,
) {
    // The caller's style is copied with Normal weight, so even a bold style keeps the outer
    // segments lighter than the bold middle span.
    Text(
        text = brandWordmarkText(),
        modifier = modifier,
        color = color,
        style = style.copy(fontWeight = FontWeight.Normal),
    )
}
