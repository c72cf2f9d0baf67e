/*
 * Renders the compact overview of active coins as a lazy-list item, reading app state through its
 * delegate and animating the shared list's scroll when a coin is picked.
 */
package com.briletro.cryptoticker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ActiveCoinsOverviewItem(
    private val activeCoins: List<Coin>, private val stateDelegate: State<AppState>, private val scrollScope: CoroutineScope, private val listState: LazyListState
) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        val state by stateDelegate
        // Coin idx 0 scrolls to list item 1.
        CompactOverview(state, activeCoins, { idx -> scrollScope.launch { listState.animateScrollToItem(idx + 1) } })
    }
}
