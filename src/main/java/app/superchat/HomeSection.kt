/*
 * Each home screen section carries a label string and an outlined Material icon vector. The order
 * of the entries fixes their ordinals and the order that entries and values() return, so moving
 * one changes both.
 */
package app.superchat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Разделы главного экрана с подписью и иконкой.
 */
enum class HomeSection(val label: String, val icon: ImageVector) {
    Chats("Чаты", Icons.Outlined.ChatBubbleOutline),
    Contacts("Контакты", Icons.Outlined.Contacts),
    Calls("Звонки", Icons.Outlined.Call),
    Settings("Настройки", Icons.Outlined.Settings),

}
