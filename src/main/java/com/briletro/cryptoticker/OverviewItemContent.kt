/*
 * Draws the coin at index as a compact full-width card from shared app state and settings; the
 * card's height depends on whether charts are shown.
 */
package com.briletro.cryptoticker

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OverviewItemContent(
    items: List<*>,
    index: Int,
    showCharts: Boolean,
    stateDelegate: State<AppState>,
    settingsDelegate: State<Settings>
) {
    val item = items[index] as Coin
    val coinState = stateDelegate.value.coins[item] ?: CoinState()
    val settings = settingsDelegate.value
    val lastBackendUpdate = stateDelegate.value.lastUpdate
    // With charts on, the card is fixed at 190 dp tall; otherwise only its width is set.
    val modifier = if (showCharts) {
        Modifier.height(190.dp).fillMaxWidth()
    } else {
        Modifier.fillMaxWidth()
    }
    MiniCoinCard(item, coinState, settings, lastBackendUpdate, showCharts, modifier)
}
