/*
 * Resolves a role name to a Material vector and draws it with the given tint. The tint defaults to
 * the surrounding content colour.
 */
package app.superchat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Draws an icon named by its role, such as "back", without a content description: the caller's
 * semantics describe the control.
 */
@Composable
fun AndroidIcon(
    name: String,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // "back" is the only known role. Any other name throws IllegalArgumentException during
    // composition, so a new role needs its own branch here before any screen uses it.
    val vector = when (name) {
        "back" -> Icons.AutoMirrored.Outlined.ArrowBack
        else -> throw IllegalArgumentException("android_icon_unknown")
    }
    Icon(vector, contentDescription = null, modifier = modifier, tint = tint)
}
