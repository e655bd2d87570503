/*
 * Renders one blocked user as a lazy list row: a titled privacy section holding a full-width
 * unblock button that passes the user's id to onUnblock.
 */
package app.superchat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.superchat.messaging.domain.BlockedUserDto

internal class ItemContent(
    private val items: List<BlockedUserDto>,
    private val state: AndroidPrivacyCenterState,
    private val onUnblock: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws from the list lookup.
        val item = items[index]
        // Blank or whitespace-only display names fall back to a fixed placeholder title.
        PrivacySection(item.displayName.ifBlank { "Пользователь" }) {
            // Stays disabled while state.mutationKey is set, blocking repeat clicks.
            OutlinedButton(
                onClick = {
                    onUnblock(item.userId)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.mutationKey == null
            ) {
                Text("Разблокировать")
            }
        }
    }
}
