package com.briletro.cryptoticker

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore("settings")

/**
 * The defaults are the fallbacks of SettingsStore.flow, so Settings() equals an empty store.
 */
data class Settings(
    val thresholdPct: Double = 0.5,
    val soundOn: Boolean = true,
    val backgroundOn: Boolean = true,
    val coinAlarms: Map<Coin, Boolean> = Coin.entries.associateWith { true },
    val worldTickerOn: Boolean = true,
    val cryptoTickerOn: Boolean = true,
    val detailView: Boolean = false,
    val selectedCoins: Set<String> = setOf("BTC", "XRP", "XLM"),
    val overviewCharts: Boolean = true,
    val currency: String = "USD",
    val disabledFeeds: Set<String> = emptySet(),
    val enabledFeeds: Set<String> = emptySet(),
) {
    /** The selected coins in enum order. */
    val activeCoins: List<Coin> get() = Coin.entries.filter { it.name in selectedCoins }
}
