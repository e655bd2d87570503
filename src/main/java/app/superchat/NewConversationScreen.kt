/*
 * Runs a directory search whose results can each be messaged directly or picked into a set for a
 * new named group. rememberSaveable keeps the query and group name across configuration changes,
 * while the picked list lives only in remember. Search, direct write and group creation go through
 * small wrapper objects around the view model. Each action that leaves the screen calls onClose
 * right after handing off, without waiting. The list comes from state.directoryUsers, which a
 * search with an empty query fills once on entry.
 */
package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.DirectoryUserDto

/**
 * A new conversation: people found in the directory; one of them gets a direct room, or the
 * chosen ones a group with a name.
 */
@Composable
internal fun NewConversationScreen(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
    onClose: () -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    var groupName by rememberSaveable { mutableStateOf("") }
    // Picks are kept as full DirectoryUserDto values, so their names stay listed after a new
    // search replaces directoryUsers. A user id not in the current results is never added.
    var chosen by remember { mutableStateOf(listOf<DirectoryUserDto>()) }
    // Both wrappers are remembered per view model, which keeps the LaunchedEffect key below stable
    // across recompositions.
    val onSearch = remember(viewModel) { SearchDirectoryRef(viewModel) }
    val onWrite = remember(viewModel) { WriteToDiscoveredContactRef(viewModel) }
    // Adds a directory user to the group, or takes a chosen one out again.
    val onAdd: (String) -> Unit = { userId ->
        chosen = chosen.firstOrNull { it.userId == userId }?.let { chosen - it }
            ?: (chosen + state.directoryUsers.filter { it.userId == userId })
    }
    // Searches once with an empty query when the screen enters composition, so results can show
    // before anything is typed.
    LaunchedEffect(onSearch) { onSearch("") }
    HomePanel("Новый разговор", onBack = onClose) {
        homeError(viewModel, state)
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = findParticipantText,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Searches with the current query text and is disabled while state.loading is
                // true.
                Button(onClick = { onSearch(query) }, enabled = !state.loading, content = findButtonText)
            }
        }
        // Rows are keyed by userId; Compose requires keys to be unique within the list, so the
        // results must not repeat a userId.
        items(state.directoryUsers, key = DirectoryUserDto::userId) { user ->
            val picked = chosen.any { it.userId == user.userId }
            // The whole row acts as the toggle; its handler ignores the new value and hands onAdd
            // and the user to CandidateAddClick.
            Row(
                Modifier.fillMaxWidth().toggleable(
                    value = picked,
                    onValueChange = { CandidateAddClick(onAdd, user)() },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UserAvatar(user.displayName)
                Text(
                    user.displayName,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // onCheckedChange is null, so the checkbox only displays picked and the row's
                // toggleable receives the taps.
                Checkbox(checked = picked, onCheckedChange = null)
                // Passes this user to the direct-write action as a DiscoveredContact, using
                // displayName for both name fields, then closes the screen.
                TextButton(
                    onClick = {
                        onWrite(DiscoveredContact(user.userId, user.displayName, user.displayName))
                        onClose()
                    },
                    enabled = !state.loading,
                ) { Text("Написать") }
            }
        }
        // The group section appears only once something is picked; with two picks, both names are
        // shown joined by a comma and space.
        if (chosen.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(chosen.joinToString { it.displayName }, color = androidMuted)
                    OutlinedTextField(
                        value = groupName,
                        onValueChange = { groupName = it },
                        label = groupNameText,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Enabled only for a non-blank name; the name is passed untrimmed together
                    // with the current picks, and the screen closes right away.
                    Button(
                        onClick = {
                            CreateGroupRef(viewModel)(groupName, chosen)
                            onClose()
                        },
                        enabled = groupName.isNotBlank() && !state.loading,
                        content = createGroupButtonText,
                    )
                }
            }
        }
    }
}
