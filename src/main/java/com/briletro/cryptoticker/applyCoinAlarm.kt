/*
 * Hands one coin's alarm switch to SettingsStore.setCoinAlarm, returning its result.
 */
package com.briletro.cryptoticker

import android.content.Context

suspend fun applyCoinAlarm(c: Context, coin: Coin, on: Boolean) = SettingsStore.setCoinAlarm(c, coin, on)
