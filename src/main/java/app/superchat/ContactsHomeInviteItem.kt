/*
 * Draws one address-book contact row by index with a fixed invite label. Tapping it passes that
 * contact to onInviteContact through a remembered ContactInviteAction, which is rebuilt only when
 * the contact or callback changes.
 */
package app.superchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ContactsHomeInviteItem(
    private val items: List<AddressBookContact>,
    private val onInviteContact: (AddressBookContact) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val contact = items[index]
        val onAction = remember(contact, onInviteContact) {
            ContactInviteAction(onInviteContact, contact)
        }
        AddressBookContactRow(
            contact = contact,
            actionLabel = "Пригласить",
            onAction = onAction,
        )
    }
}
