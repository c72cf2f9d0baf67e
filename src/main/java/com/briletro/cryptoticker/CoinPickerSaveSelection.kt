/*
 * Suspends while SettingsStore saves the set of selected coin names.
 */
package com.briletro.cryptoticker

import android.content.Context

suspend fun coinPickerSaveSelection(context: Context, sel: Set<String>) {
    SettingsStore.setSelectedCoins(context, sel)
}
