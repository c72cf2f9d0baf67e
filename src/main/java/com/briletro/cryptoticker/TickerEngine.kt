/*
 * Polls four exchanges in parallel on a fixed interval and merges each active coin's fresh quotes
 * into an average price, bid, ask and spread. It also keeps a one-minute price history per coin to
 * detect percent moves, raising alarms that are rate-limited per direction. Each tick publishes a
 * new AppState to the state flow and occasionally refreshes the EUR rate and the widget. start
 * launches both the settings collector and the poll loop. The history, alarm and exchange-health
 * maps are touched only inside tick, which runs one at a time in the poll loop.
 */
package com.briletro.cryptoticker

import android.content.Context
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Quote aggregation + move-alarm engine.
 */
object TickerEngine {

    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the other, so the settings
     * collector and the poll loop live independently.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val state = MutableStateFlow(AppState())
    val settings = MutableStateFlow(Settings())

    /** Quote age beyond which a quote is excluded from aggregates / considered stale. */
    private const val FRESH_MS = 30_000L
    /** Lookback for percent-move alarms. */
    private const val WINDOW_MS = 60_000L
    /** Don't flag until the window actually contains ~a minute of data. */
    private const val MIN_WINDOW_MS = 50_000L
    /** Per (coin, direction) alarm cooldown. */
    private const val COOLDOWN_MS = 90_000L

    /**
     * Read by delay on each loop pass, so a change takes effect after the current wait ends.
     */
    @Volatile var pollIntervalMs = 5_000L

    private var pollJob: Job? = null
    private var settingsJob: Job? = null

    /**
     * Each deque holds (timestamp, averaged price) pairs, oldest first, and tick trims it to
     * WINDOW_MS.
     */
    private val history: Map<Coin, ArrayDeque<Pair<Long, Double>>> =
        Coin.entries.associateWith { ArrayDeque() }

    /**
     * Up and down keys are separate, so an up alarm's cooldown never suppresses a down alarm for
     * the same coin.
     */
    private val lastAlarm = mutableMapOf<Pair<Coin, Boolean>, Long>()  // (coin, up) → ts
    private val exchangeLastOk = mutableMapOf<Exchange, Long>()

    /**
     * Written from an IO coroutine in tick and read by applyCurrency from the settings collector.
     */
    @Volatile private var eurRate: Double? = null   // cached FX; null = USD
    private var lastRateFetch = 0L
    private var lastWidgetPush = 0L

    fun start(context: Context) {
        val app = context.applicationContext
        Notifier.ensureChannels(app)
        Fmt.initLabels(app)
        if (isTvDevice(app)) PairServer.start(app)

        // stop never resets this job, so the settings collector keeps running after stop and is
        // launched only once.
        if (settingsJob == null) {
            settingsJob = scope.launch {
                SettingsStore.flow(app).collect {
                    settings.value = it
                    applyCurrency()
                }
            }
        }
        // Calling start again while polling is running leaves the existing loop in place.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                try { tick(app) } catch (e: Exception) { }  // never let a bad tick kill the poll loop
                delay(pollIntervalMs)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    /** Presentation currency: EUR applies everywhere; prices are always USD-based. */
    private fun applyCurrency() {
        // If EUR is selected but no rate has been fetched yet, the display falls back to dollars.
        val rate = eurRate
        if (settings.value.currency == "EUR" && rate != null) {
            Fmt.setFactor(rate)
            Fmt.setSymbol("€")
        } else {
            Fmt.setFactor(1.0)
            Fmt.setSymbol("$")
        }
    }

    /**
     * Wrapped in coroutineScope, so tick returns only after the FX refresh it launches has
     * finished.
     */
    private suspend fun tick(app: Context) = coroutineScope {
        val coins = settings.value.activeCoins

        // Per-exchange result, or null = FAILED this tick; a failure drops only that exchange.
        val binanceD = async(Dispatchers.IO) { runCatching { ExchangeApis.fetchBinance(coins) }.getOrNull() }
        val krakenD = async(Dispatchers.IO) { runCatching { ExchangeApis.fetchKraken(coins) }.getOrNull() }
        val coinbaseD = async(Dispatchers.IO) {
            // Coins are fetched one after another, and the exchange counts as failed only when
            // every coin fails, since an empty map becomes null.
            coins.mapNotNull { c -> runCatching { ExchangeApis.fetchCoinbase(c) }.getOrNull()?.let { c to it } }
                .toMap().takeIf { it.isNotEmpty() }
        }
        val bybitD = async(Dispatchers.IO) {
            coins.mapNotNull { c -> runCatching { ExchangeApis.fetchBybit(c) }.getOrNull()?.let { c to it } }
                .toMap().takeIf { it.isNotEmpty() }
        }

        val results: Map<Exchange, Map<Coin, Quote>?> = mapOf(
            Exchange.BINANCE to binanceD.await(),
            Exchange.KRAKEN to krakenD.await(),
            Exchange.COINBASE to coinbaseD.await(),
            Exchange.BYBIT to bybitD.await(),
        )
        val now = System.currentTimeMillis()
        results.forEach { (e, m) -> if (m != null) exchangeLastOk[e] = now }

        val s = settings.value
        val prev = state.value
        val nextCoins = mutableMapOf<Coin, CoinState>()
        var alarmLog = prev.alarmLog

        for (c in coins) {
            val old = prev.coins[c] ?: CoinState()
            // Starting from the previous quotes means an exchange that failed this tick keeps its
            // last quote until it ages past FRESH_MS.
            val quotes = old.quotes.toMutableMap()
            results.forEach { (e, m) -> m?.get(c)?.let { quotes[e] = it } }

            // Keep only fresh members: a late/zombie quote must not pin the proxy forever.
            val fresh = quotes.filterValues { now - it.ts <= FRESH_MS }

            val avg = fresh.values.map { it.price }.takeIf { it.isNotEmpty() }?.average()
            // Spread only over non-Coinbase exchanges.
            val bids = fresh.filterKeys { it != Exchange.COINBASE }.values.mapNotNull { it.bid }
                .takeIf { it.isNotEmpty() }?.average()
            val asks = fresh.filterKeys { it != Exchange.COINBASE }.values.mapNotNull { it.ask }
                .takeIf { it.isNotEmpty() }?.average()
            // For example, an average bid of 100 and an average ask of 101 gives 1 / 100.5 × 100 ≈
            // 0.995%.
            val spread = if (bids != null && asks != null && bids > 0.0)
                (asks - bids) / ((asks + bids) / 2) * 100 else null
            // The 24h figures come only from Binance and read the unfiltered quotes, so an aged
            // Binance value still shows.
            val chg24 = quotes[Exchange.BINANCE]?.changePct24h

            // Move alarm over the last minute of the averaged price.
            val h = history.getValue(c)
            // With no fresh quotes nothing is appended, but old entries are still trimmed below.
            avg?.let { h.addLast(now to it) }
            while (h.isNotEmpty() && now - h.first().first > WINDOW_MS) h.removeFirst()
            val spanMs = if (h.size >= 2) h.last().first - h.first().first else 0L
            val movePct = if (h.size >= 2 && h.first().second > 0.0)
                (h.last().second - h.first().second) / h.first().second * 100 else null

            var flashUntil = old.flashUntil
            var flashUp = old.flashUp
            // For example, with a threshold of 1.0, a first price of 100 and a last price of 101.5
            // give 1.5%, which raises an up alarm. It counts as big from 2.0% upward.
            if (movePct != null && spanMs >= MIN_WINDOW_MS &&
                s.coinAlarms[c] == true && abs(movePct) >= s.thresholdPct
            ) {
                val up = movePct > 0
                val lastUp = lastAlarm[c to up] ?: 0L
                // A direction with no entry defaults to 0, so its first alarm always passes the
                // cooldown.
                if (now - lastUp >= COOLDOWN_MS) {
                    lastAlarm[c to up] = now
                    val ev = AlarmEvent(c, up, movePct, avg ?: 0.0, now)
                    // The alarm log is kept newest first and capped at 50 events.
                    alarmLog = (listOf(ev) + alarmLog).take(50)
                    flashUntil = now + 6_000L
                    flashUp = up
                    val big = abs(movePct) >= s.thresholdPct * 2
                    if (s.soundOn) if (up) SoundPlayer.playUp(big) else SoundPlayer.playDown(big)
                    Notifier.alarm(app, ev, s.soundOn)
                }
            }

            nextCoins[c] = CoinState(
                avgPrice = avg, avgBid = bids, avgAsk = asks, spreadPct = spread,
                change24h = chg24, high24h = quotes[Exchange.BINANCE]?.high24h,
                low24h = quotes[Exchange.BINANCE]?.low24h,
                movement = movePct, windowSecs = (spanMs / 1000),
                quotes = quotes, flashUntil = flashUntil, flashUp = flashUp,
            )
        }

        // Counts the exchanges that had a successful fetch within the last FRESH_MS.
        val healthy = Exchange.entries.count { (exchangeLastOk[it] ?: 0L) > now - FRESH_MS }
        state.value = AppState(coins = nextCoins, reachable = healthy,
            alarmLog = alarmLog, lastUpdate = now)

        // Currency: presentation-only FX refresh ~every 30 min.
        if (now - lastRateFetch > 30 * 60_000L) {
            // The timestamp is set before fetching, so a failed fetch is not retried for 30
            // minutes. The first tick always fetches because the timestamp starts at 0.
            lastRateFetch = now
            launch(Dispatchers.IO) {
                runCatching { ExchangeApis.fetchEurRate() }.getOrNull()?.let {
                    eurRate = it
                    applyCurrency()
                }
            }
        }
        // Widget push ~every 30 s.
        if (now - lastWidgetPush > 30_000L) {
            lastWidgetPush = now
            // A widget push failure is discarded and does not affect the tick.
            runCatching { TickerWidget.push(app, state.value) }
        }
    }

}
