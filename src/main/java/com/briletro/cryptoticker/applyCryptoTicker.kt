/*
 * Forwards the crypto ticker on/off switch to SettingsStore.setCryptoTicker, suspending.
 */
package com.briletro.cryptoticker

import android.content.Context

suspend fun applyCryptoTicker(context: Context, on: Boolean) { SettingsStore.setCryptoTicker(context, on) }
