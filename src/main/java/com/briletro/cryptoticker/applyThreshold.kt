/*
 * Passes threshold t unchanged to SettingsStore.setThreshold, returning whatever it returns.
 */
package com.briletro.cryptoticker

import android.content.Context

suspend fun applyThreshold(c: Context, t: Double) = SettingsStore.setThreshold(c, t)
