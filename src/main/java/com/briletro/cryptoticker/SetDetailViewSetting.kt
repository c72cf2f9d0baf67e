/*
 * Suspending pass-through that saves the detail-view flag through SettingsStore.
 */
package com.briletro.cryptoticker

import android.content.Context

suspend fun setDetailViewSetting(context: Context, detail: Boolean) {
	SettingsStore.setDetailView(context, detail)
}
