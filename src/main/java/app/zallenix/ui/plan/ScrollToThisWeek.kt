package app.zallenix.ui.plan

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates the given [list] so that the current week ([thisWeek], zero-based) is in view.
 *
 * Each week spans 8 list items, so item index = [thisWeek] × 8.
 */
suspend fun scrollToThisWeek(list: LazyListState, thisWeek: Int) {
    // Each week occupies 8 list items.
    val ROWS_PER_WEEK = 8
    // Week 3 scrolls to item 24, the first of its eight rows.
    list.animateScrollToItem(thisWeek * ROWS_PER_WEEK)
}
