/*
 * Suspending pass-through that saves the overview-charts flag through SettingsStore.
 */
package com.briletro.cryptoticker

import android.content.Context

suspend fun setOverviewChartsSetting(context: Context, enabled: Boolean) {
	SettingsStore.setOverviewCharts(context, enabled)
}
