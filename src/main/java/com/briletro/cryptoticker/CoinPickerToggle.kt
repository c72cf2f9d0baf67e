/*
 * Click handler that adds one coin to the saved selection or removes it: sel tells whether the
 * coin is currently selected, and the new set is saved in scope.
 */
package com.briletro.cryptoticker

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CoinPickerToggle(
    private val sel: Boolean,
    private val settings: Settings,
    private val coin: Coin,
    private val scope: CoroutineScope,
    private val context: Context,
) : () -> Unit {
    /** Toggles the coin in the selection; an empty selection is never saved. */
    override fun invoke() {
        // Example: with {A, B} selected, coin C with sel false gives {A, B, C}, and coin B with
        // sel true gives {A}.
        val newSet = if (!sel) settings.selectedCoins + coin.name
                     else settings.selectedCoins - coin.name
        if (newSet.isNotEmpty()) scope.launch { coinPickerSaveSelection(context, newSet) }
    }
}
