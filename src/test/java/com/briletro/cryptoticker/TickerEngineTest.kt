/*
 * Drives TickerEngine one private tick at a time against a StubServer on localhost, then checks
 * the state it publishes: averaged quotes, the count of reachable exchanges, move alarms with
 * their tone, channel and cooldown, kline parsing, and the EUR rate that Fmt applies. TickerEngine
 * is one object shared by every test, so setUp stops it, points its addresses at the stub and
 * empties its private history, cooldown and exchange-health maps through reflection. tearDown
 * closes the stub and puts back the default settings and the dollar format that the EUR test
 * changes.
 */
package com.briletro.cryptoticker

import android.app.NotificationManager
import android.media.ToneGenerator
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class TickerEngineTest {
    private val stub = StubServer()
    /**
     * Quote timestamps and seeded history times are set from this one instant, so the quotes are
     * fresh when the tick runs.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        TickerEngine.stop()
        stub.pointAppHere()
        TickerEngine.state.value = AppState()
        engineField<MutableMap<*, *>>("exchangeLastOk").clear()
        engineField<MutableMap<*, *>>("lastAlarm").clear()
        engineField<Map<Coin, ArrayDeque<*>>>("history").values.forEach { it.clear() }
        // The alarm tests read the channel id of each posted notification, so the channels are
        // created before any tick.
        Notifier.ensureChannels(app)
    }

    @After
    fun tearDown() {
        stub.close()
        TickerEngine.settings.value = Settings()
        Fmt.setFactor(1.0); Fmt.setSymbol("$")
    }

    @Test
    fun averagesFreshQuotesAndCountsReachableExchanges() {
        TickerEngine.settings.value = Settings(selectedCoins = setOf("ETH"))
        stub.setQuote(Exchange.BINANCE, Coin.ETH, Quote(100.0, 99.9, 100.1, 2.5, 105.0, 95.0, now))
        stub.setQuote(Exchange.KRAKEN, Coin.ETH, Quote(105.0, 104.9, 105.1, ts = now))
        stub.setQuote(Exchange.COINBASE, Coin.ETH, Quote(104.0, 50.0, 200.0, ts = now))
        // Bybit answers 503 to everything, which leaves three reachable exchanges.
        stub.down += Exchange.BYBIT
        tick()
        val s = TickerEngine.state.value
        val eth = s.coins.getValue(Coin.ETH)
        assertEquals(3, s.reachable)
        // The price averages all three quotes: (100 + 105 + 104) / 3 = 103.
        assertEquals(103.0, eth.avgPrice!!, 1e-9)
        // Bid and ask average Binance and Kraken only: (99.9 + 104.9) / 2 = 102.4 and (100.1 +
        // 105.1) / 2 = 102.6.
        assertEquals(102.4, eth.avgBid!!, 1e-9)   // Coinbase's bid and ask stay out of the spread
        assertEquals(102.6, eth.avgAsk!!, 1e-9)
        // The spread is ask minus bid over their midpoint, in percent: 0.2 / 102.5 × 100 ≈ 0.195.
        assertEquals(0.2 / 102.5 * 100, eth.spreadPct!!, 1e-9)
        // Only the Binance quote carries a 24 h change and high, so these come from it alone.
        assertEquals(2.5, eth.change24h!!, 1e-9)
        assertEquals(105.0, eth.high24h!!, 1e-9)
        assertEquals(setOf(Exchange.BINANCE, Exchange.KRAKEN, Exchange.COINBASE), eth.quotes.keys)
    }

    /**
     * Puts a price 55 seconds old into the engine's history, so the next tick has an earlier price
     * to measure the move from.
     */
    private fun seedMinuteAgo(coin: Coin, price: Double) {
        @Suppress("UNCHECKED_CAST")
        (engineField<Map<Coin, ArrayDeque<Pair<Long, Double>>>>("history").getValue(coin)).addLast(now - 55_000 to price)
    }

    @Test
    fun moveAlarmIsRaisedOnceThenHeldByCooldown() {
        TickerEngine.settings.value = Settings(thresholdPct = 1.0, selectedCoins = setOf("SOL"))
        seedMinuteAgo(Coin.SOL, 100.0)
        stub.setPrice(Coin.SOL, Quote(102.5, ts = now))
        tick()
        // single() fails unless exactly one alarm was logged.
        val ev = TickerEngine.state.value.alarmLog.single()
        assertEquals(Coin.SOL, ev.coin)
        assertTrue(ev.up)
        // Seeded 100 and quoted 102.5 give (102.5 − 100) / 100 × 100 = 2.5 %, up.
        assertEquals(2.5, ev.movePct, 1e-9)
        assertTrue(TickerEngine.state.value.coins.getValue(Coin.SOL).flashUntil > now)
        val tone = ShadowToneGenerator.getPlayedTones().last()
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, tone.type())
        assertEquals(1200, tone.duration().toMillis())   // 2.5 % is over twice the threshold: big
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(Notifier.CH_UP, nm.allNotifications.last().channelId)
        // A second tick at the same price falls inside the cooldown, so it adds no event and no
        // notification.
        tick()
        assertEquals(1, TickerEngine.state.value.alarmLog.size)
        assertEquals(1, nm.allNotifications.size)
    }

    @Test
    fun noAlarmForCoinWithAlarmOffAndSilentChannelWithoutSound() {
        val alarms = Coin.entries.associateWith { it != Coin.ADA }
        TickerEngine.settings.value = Settings(thresholdPct = 1.0, soundOn = false, coinAlarms = alarms, selectedCoins = setOf("ADA", "DOT"))
        // ADA falls from 1.0 to 0.9 (−10 %) and DOT from 10 to 9.8 (−2 %), so both pass the 1 %
        // threshold, yet only DOT has its alarm on.
        seedMinuteAgo(Coin.ADA, 1.0); seedMinuteAgo(Coin.DOT, 10.0)
        stub.setPrice(Coin.ADA, Quote(0.9, ts = now))
        stub.setPrice(Coin.DOT, Quote(9.8, ts = now))
        val tones = ShadowToneGenerator.getPlayedTones().size
        tick()
        val ev = TickerEngine.state.value.alarmLog.single()
        assertEquals(Coin.DOT, ev.coin)
        assertTrue(!ev.up)
        // With sound off, no tone is played.
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(Notifier.CH_SILENT, nm.allNotifications.single().channelId)
    }

    @Test
    fun klinesBecomeCandlesAndFailureGivesNone() = runBlocking {
        val candles = listOf(Candle(1_000L, 1.0, 2.0, 0.5, 1.5, 10.0), Candle(61_000L, 1.5, 1.6, 1.2, 1.3, 4.0))
        stub.candles[Coin.BTC] = candles
        // The stub serves these as Binance klines, and they parse back into equal candles.
        assertEquals(candles, chartKlinesFetch(Coin.BTC, mutableStateOf("1m")))
        // ETH has no candles, so the stub answers 400 and the fetch gives null.
        assertNull(chartKlinesFetch(Coin.ETH, mutableStateOf("1m")))
    }

    @Test
    fun eurRateAppliesToPrices() {
        TickerEngine.settings.value = Settings(currency = "EUR", selectedCoins = setOf("BTC"))
        // Zeroing lastRateFetch makes this tick fetch the EUR rate.
        TickerEngine::class.java.getDeclaredField("lastRateFetch").apply { isAccessible = true }.setLong(TickerEngine, 0L)
        stub.eurUsd = 1.25
        tick()
        // At 1.25 USD per euro, 100 USD shows as 100 / 1.25 = 80 euros.
        assertEquals("€80.0000", Fmt.usd(100.0))
    }
}
