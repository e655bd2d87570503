/*
 * Maps each app icon to a Material outlined vector. Entry names need not match the Material names:
 * Trash draws Delete.
 */
package app.superchat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The design-system icons, each drawn with a Material outlined icon.
 */
enum class AppIcon(val vector: ImageVector) {
    ChevronLeft(Icons.Outlined.ChevronLeft),
    Upload(Icons.Outlined.Upload),
    Trash(Icons.Outlined.Delete),
}
