/*
 * Lays out one address-book contact as a row: a round avatar holding a short label, a title with
 * an optional phone line, and a text button at the end. All text comes from
 * addressBookContactPresentation, and the avatar colour is picked from the presentation's title,
 * so the row only arranges what it is given.
 */
package app.superchat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One address-book contact as its presentation gives it, with one action at the row's end.
 */
@Composable
internal fun AddressBookContactRow(
    contact: AddressBookContact,
    actionLabel: String,
    onAction: () -> Unit,
) {
    // The presentation is rebuilt on every recomposition from the contact. Title, avatar label and
    // phone line therefore always come from the same contact value.
    val presentation = addressBookContactPresentation(contact)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The colour is keyed on the title, not the avatar label. Two contacts with the same
        // initials but different titles can get different colours.
        Surface(shape = CircleShape, color = avatarColor(presentation.title)) {
            Box(Modifier.size(42.dp), contentAlignment = Alignment.Center) {
                Text(presentation.avatarLabel, color = Color.White, fontWeight = FontWeight.SemiBold)
            }
        }
        // weight(1f) gives the text column whatever width is left after the avatar and the button.
        // A long title is ellipsized on one line instead of pushing the action button off the row.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(presentation.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The phone line is drawn only when the presentation has one. When it is null the row
            // shows the title alone.
            presentation.phoneLabel?.let {
                Text(it, color = androidMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // onAction takes no arguments, so the caller must bind it to this contact before passing
        // it in.
        TextButton(onClick = onAction) { Text(actionLabel) }
    }
}
