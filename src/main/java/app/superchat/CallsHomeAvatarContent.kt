/*
 * Centres a room title's initials, white and semi-bold, in a fixed 44 dp box. The caller draws the
 * coloured round surface behind them.
 */
package app.superchat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The initials of a call-history room inside the row's round avatar surface.
 */
@Composable
internal fun CallsHomeAvatarContent(roomTitle: String) {
    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        // initialsFor derives the letters from the title alone, so rooms with matching titles get
        // matching initials.
        Text(initialsFor(roomTitle), color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}
