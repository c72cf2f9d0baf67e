/*
 * Checks SettingsStore against one DataStore: an empty store reads as default Settings, each
 * setter's value comes back through the flow, and Settings sent as sync JSON through applyRemote
 * come back unchanged. Every read is stored(), the first value of SettingsStore.flow, and tearDown
 * clears the store so that writes never reach the next test.
 */
package com.briletro.cryptoticker

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    @After
    fun tearDown() = clearStore()

    private fun stored() = runBlocking { SettingsStore.flow(app).first() }

    @Test
    fun emptyStoreGivesDefaultsAndWritesReadBack() = runBlocking {
        clearStore()
        assertEquals(Settings(), stored())
        // The defaults give BTC, XRP and XLM as the active coins, in that order.
        assertEquals(listOf(Coin.BTC, Coin.XRP, Coin.XLM), stored().activeCoins)
        SettingsStore.setThreshold(app, 2.0)
        SettingsStore.setSound(app, false)
        SettingsStore.setBackground(app, false)
        SettingsStore.setCoinAlarm(app, Coin.ETH, false)
        SettingsStore.setWorldTicker(app, false)
        SettingsStore.setCryptoTicker(app, false)
        SettingsStore.setDetailView(app, true)
        SettingsStore.setSelectedCoins(app, setOf("SOL", "BTC"))
        SettingsStore.setOverviewCharts(app, false)
        SettingsStore.setCurrency(app, "EUR")
        SettingsStore.setDisabledFeeds(app, setOf("coindesk"))
        SettingsStore.setEnabledFeeds(app, setOf("decrypt"))
        val expected = Settings(2.0, false, false, Coin.entries.associateWith { it != Coin.ETH }, false, false, true,
            setOf("SOL", "BTC"), false, "EUR", setOf("coindesk"), setOf("decrypt"))
        assertEquals(expected, stored())
        // The order is not the set's: SOL then BTC comes back as BTC, SOL.
        assertEquals(listOf(Coin.BTC, Coin.SOL), stored().activeCoins)
    }

    @Test
    fun syncJsonRoundTripAndEmptyCoinListIsIgnored() = runBlocking {
        val sent = Settings(thresholdPct = 3.0, soundOn = false, coinAlarms = Coin.entries.associateWith { it == Coin.XRP },
            worldTickerOn = false, cryptoTickerOn = false, selectedCoins = setOf("ETH", "DOGE"), overviewCharts = false,
            currency = "EUR", disabledFeeds = setOf("bbc_world"), enabledFeeds = setOf("npr_world"))
        SettingsStore.applyRemote(app, sent.toSyncJson())
        assertEquals(sent, stored())
        // An empty selectedCoins array leaves the stored selection as it was, an empty
        // disabledFeeds array clears that set, and keys absent from the JSON keep their values.
        SettingsStore.applyRemote(app, JSONObject().put("selectedCoins", JSONArray()).put("disabledFeeds", JSONArray()))
        assertEquals(sent.copy(disabledFeeds = emptySet()), stored())
    }
}
