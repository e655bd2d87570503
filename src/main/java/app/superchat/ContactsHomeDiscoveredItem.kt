/*
 * Draws one address-book contact row by index for the discovered section. It looks up an existing
 * direct room for the contact's registered user id in the shared state and folds that into a
 * DiscoveredContact. Tapping the row's action passes that DiscoveredContact to the write callback
 * through a remembered action.
 */
package app.superchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ContactsHomeDiscoveredItem(
    private val items: List<AddressBookContact>,
    private val state: SuperchatState,
    private val onWriteDiscoveredContact: (DiscoveredContact) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val contact = items[index]
        // This is null when the contact has no registered user id or no room is mapped to that id.
        val existingDirectRoomId = contact.registeredUserId?.let { userId ->
            state.directRoomIdsByUserId[userId]
        }
        val discovered = contact.toDiscoveredContact(existingDirectRoomId)
        // Contacts that already have a direct room open it instead of starting a new one.
        val actionLabel = if (existingDirectRoomId == null) "Написать" else "Открыть чат"
        val onAction = remember(discovered, onWriteDiscoveredContact) {
            DiscoveredContactWriteAction(
                onWriteDiscoveredContact = onWriteDiscoveredContact,
                discovered = discovered,
            )
        }
        AddressBookContactRow(
            contact = contact,
            actionLabel = actionLabel,
            onAction = onAction,
        )
    }
}
