/*
 * Forwards the world ticker on/off switch to SettingsStore.setWorldTicker, suspending.
 */
package com.briletro.cryptoticker

import android.content.Context

suspend fun applyWorldTicker(context: Context, on: Boolean) { SettingsStore.setWorldTicker(context, on) }
