/*
 * Switch callback for one coin: each call launches coinPickerSetAlarm in the given scope, so the
 * caller does not wait for the save.
 */
package com.briletro.cryptoticker

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CoinPickerAlarmToggle(
    private val scope: CoroutineScope,
    private val context: Context,
    private val coin: Coin,
) : (Boolean) -> Unit {
    /**
     * Returns at once, and the save finishes later in scope.
     */
    override fun invoke(on: Boolean) {
        scope.launch { coinPickerSetAlarm(context, coin, on) }
    }
}
