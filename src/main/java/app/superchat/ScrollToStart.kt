/*
 * Suspends while the list animates to its first item, at index 0.
 */
package app.superchat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToStart(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
