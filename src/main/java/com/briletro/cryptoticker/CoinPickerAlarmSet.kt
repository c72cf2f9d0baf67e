/*
 * Suspends while SettingsStore saves a coin's alarm flag for the coin picker.
 */
package com.briletro.cryptoticker

import android.content.Context

suspend fun coinPickerSetAlarm(context: Context, coin: Coin, on: Boolean) {
    SettingsStore.setCoinAlarm(context, coin, on)
}
