/*
 * Renders one filter chip of a lazy row by index, marked selected when that item equals the
 * current filter. Clicking runs a select action built from the item and the filterNameDelegate
 * state.
 */
package app.superchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ChatsHomeFilterItem(
    private val items: List<RoomListFilter>,
    private val filter: RoomListFilter,
    private val filterNameDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Keyed on the state and the item, so the click handler keeps its identity across
        // recompositions until either changes.
        val onSelect = remember(filterNameDelegate, item) {
            ChatsHomeFilterSelectAction(item, filterNameDelegate)
        }
        FilterChip(
            selected = filter == item,
            onClick = onSelect,
            label = { Text(item.label) },
        )
    }
}
