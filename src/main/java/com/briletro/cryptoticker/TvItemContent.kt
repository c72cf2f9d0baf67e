/*
 * Draws the coin at index as a card sized against the lazy list's parent, using shared app state
 * and settings.
 */
package com.briletro.cryptoticker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.TvItemContent(
    items: List<*>,
    index: Int,
    stateDelegate: State<AppState>,
    settingsDelegate: State<Settings>
) {
    val item = items[index] as Coin
    val coinState = stateDelegate.value.coins[item] ?: CoinState()
    val settings = settingsDelegate.value
    val lastBackendUpdate = stateDelegate.value.lastUpdate
    // Each card takes 31.5% of the parent's width and its full height.
    CoinCard(item, coinState, settings, lastBackendUpdate, false, Modifier.fillParentMaxWidth(0.315f).fillParentMaxHeight())
}
