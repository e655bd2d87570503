/*
 * Draws round avatars: the name's hash picks one of three theme colours, and initialsFor supplies
 * the letters.
 */
package app.superchat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A round avatar with the initials of name on the colour avatarColor picks for it.
 */
@Composable
internal fun UserAvatar(
    name: String,
    size: Dp = 42.dp,
) {
    // avatarColor uses floorMod, so a negative hashCode still maps to an index from 0 to 2; for
    // example a hash of -4 gives index 2.
    Surface(shape = CircleShape, color = avatarColor(name)) {
        // The size parameter sizes the inner Box, and the circular Surface wraps it.
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Text(initialsFor(name), color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The same name always gets the same colour of the theme's avatar set.
 */
internal fun avatarColor(name: String): Color =
    listOf(AndroidPrimary, AndroidCoral, AndroidMeta)[Math.floorMod(name.hashCode(), 3)]
