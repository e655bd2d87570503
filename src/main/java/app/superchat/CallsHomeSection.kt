/*
 * Shows the call history as one lazy list: any home error items, a horizontal row of filter chips,
 * the filtered calls, and at the end a paging sentinel item. The chosen filter lives in saveable
 * state and is applied on each recomposition to state.callOutcomes. View-model callbacks are
 * wrapped in objects remembered per view model, so the item content receives the same instances
 * across recompositions.
 */
package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.superchat.messaging.domain.CallOutcomeDto

/**
 * The call history with its filter; reaching the end of the list loads the next page while the
 * server names one.
 */
@Composable
internal fun CallsSection(
    viewModel: SuperchatViewModel,
    state: SuperchatState,
) {
    // rememberSaveable keeps the chosen filter across configuration changes. It starts at All.
    var filter by rememberSaveable { mutableStateOf(CallHistoryFilter.All) }
    val filters = CallHistoryFilter.entries
    // Filtering runs over the loaded pages only. Calls on pages not yet fetched appear once their
    // page arrives.
    val calls = filteredCallHistory(state.callOutcomes, filter)
    val onOpen = remember(viewModel) { OpenRoomRef(viewModel) }
    val onVideoCall = remember(viewModel) { StartVideoCallRef(viewModel) }
    val onAudioCall = remember(viewModel) { StartAudioCallRef(viewModel) }
    val onLoadMore = remember(viewModel) { LoadMoreCallOutcomesRef(viewModel) }
    val content = CallsHomeItemContent(calls, state, onOpen, onVideoCall, onAudioCall)
    // Calls since startup show when the section opens.
    LaunchedEffect(viewModel) { viewModel.refreshCallOutcomes() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Whatever homeError adds to the list comes first, above the filter chips.
        homeError(viewModel, state)
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key lambda casts each element to CallHistoryFilter and uses its name. Chip
                // keys therefore stay stable while the entries keep distinct names.
                items(
                    count = filters.size,
                    key = CallsHomeNestedItemKey({ (it as CallHistoryFilter).name }, filters),
                    contentType = CallsHomeItemContentType(CallsHomeNestedNullContentType, filters),
                ) { index ->
                    FilterChip(
                        selected = filter == filters[index],
                        onClick = { filter = filters[index] },
                        label = { Text(filters[index].label) },
                    )
                }
            }
        }
        // The empty text depends on the filtered list. It shows when the current filter matches
        // nothing, even if other filters would match calls.
        if (calls.isEmpty()) {
            item { Text("Звонков пока нет", color = androidMuted) }
        }
        // Items are keyed by invitationId. LazyColumn rejects duplicate keys, so each invitation
        // must appear at most once in the filtered list.
        items(
            count = calls.size,
            key = CallsHomeItemKey({ (it as CallOutcomeDto).invitationId }, calls),
            contentType = CallsHomeItemContentType(CallsHomeNullContentType, calls),
        ) { index -> with(content) { invoke(index) } }
        // The sentinel exists only while the server gave a next cursor. When the sentinel is
        // composed, the effect keyed on the cursor calls onLoadMore once per cursor value.
        // Example: cursor c1 comes into view and loads a page. The response sets c2, the effect
        // restarts and loads again if the item is still composed. A null cursor removes the item.
        state.callOutcomesNextCursor?.let { cursor ->
            item {
                LaunchedEffect(cursor) { onLoadMore() }
                if (state.callOutcomesLoadingMore) CircularProgressIndicator(Modifier.size(24.dp))
            }
        }
    }
}
