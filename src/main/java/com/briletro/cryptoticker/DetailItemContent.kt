/*
 * Draws the coin at index as a full-width card using shared app state and settings.
 */
package com.briletro.cryptoticker

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
fun DetailItemContent(
    items: List<*>,
    index: Int,
    stateDelegate: State<AppState>,
    settingsDelegate: State<Settings>
) {
    val item = items[index] as Coin
    // A coin absent from the state map gets a default CoinState instead of failing.
    val coinState = stateDelegate.value.coins[item] ?: CoinState()
    val settings = settingsDelegate.value
    val lastBackendUpdate = stateDelegate.value.lastUpdate
    CoinCard(item, coinState, settings, lastBackendUpdate, true, Modifier.fillMaxWidth())
}
