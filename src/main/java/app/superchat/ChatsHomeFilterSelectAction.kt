/*
 * Each chip gets its own instance, and invoking it overwrites the shared state with this filter's
 * name, so the last click wins.
 */
package app.superchat

import androidx.compose.runtime.MutableState

/**
 * Click handler of one filter chip: stores the filter by name, which survives recreation.
 */
class ChatsHomeFilterSelectAction(
    private val item: RoomListFilter,
    private val filterNameDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        filterNameDelegate.value = item.name
    }
}
