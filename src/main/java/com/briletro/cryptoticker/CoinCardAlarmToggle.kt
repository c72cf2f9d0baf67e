/*
 * Saves a coin's alarm on/off flag from the coin card through SettingsStore.
 */
package com.briletro.cryptoticker

import android.content.Context

suspend fun coinCardSetAlarm(context: Context, coin: Coin, on: Boolean) {
    SettingsStore.setCoinAlarm(context, coin, on)
}
