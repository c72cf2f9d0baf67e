/*
 * Draws coin cards from a CoinState. The full card shows bid, ask, 24 h figures, the last alarm
 * and a chart whose interval the user picks. The mini card shows price, 24 h change and an
 * optional chart. Both share helpers that colour values by sign, flash the background after an
 * alarm, flag stale quotes and show either the movement line or a warm-up notice. CompactOverview
 * and CompactFooter add a tappable strip of active coins and a status block, and CandleChart
 * fetches candles on the IO dispatcher whenever its coin or interval changes, then scales them to
 * fill its canvas.
 */
package com.briletro.cryptoticker

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One rounded shape shared by every card background in this file.
 */
private val shape = RoundedCornerShape(10.dp)

/**
 * A null value is dim, and zero counts as green.
 */
private fun signColor(v: Double?) = if (v == null) textDim else if (v >= 0) green else red

/** Green or red for a few seconds after an alarm on this coin. */
private fun cardColor(cs: CoinState) =
    if (cs.flashUntil > System.currentTimeMillis()) (if (cs.flashUp) green else red).copy(alpha = 0.3f) else card

/** A USD amount as Fmt.usd shows it, or a dash when there is none yet. */
internal fun priceText(v: Double?) = v?.let { Fmt.usd(it) } ?: "—"

/** The newest quote is over 30 s older than the last engine update. */
private fun isStale(cs: CoinState, lastBackendUpdate: Long): Boolean {
    // A coin with no quotes is never stale. The gap is measured against lastBackendUpdate, not the
    // wall clock: a newest quote at 10 000 with a last update at 41 000 gives 31 000 ms, which is
    // stale.
    val newest = cs.quotes.values.maxOfOrNull { it.ts } ?: return false
    return lastBackendUpdate - newest > 30_000
}

/**
 * Arrow, coin, move with one decimal, price, time and age on one line; both the card's last-alarm
 * line and the footer log use it.
 */
private fun alarmText(ev: AlarmEvent) =
    "${if (ev.up) "▲" else "▼"} ${ev.coin.name} ${Fmt.pct(ev.movePct, 1)} ${Fmt.usd(ev.price)} ${Fmt.time(ev.ts)} (${Fmt.age(ev.ts)})"

@Composable
private fun MoveLine(cs: CoinState) {
    val move = cs.movement
    // A null movement, or a window under 50 seconds, shows the warm-up text with the current
    // window length instead of a percentage.
    if (move == null || cs.windowSecs < 50) {
        Text(stringResource(R.string.warmup, cs.windowSecs), color = textDim, fontSize = 12.sp)
    } else {
        Text("${stringResource(R.string.movement60)} ${Fmt.pct(move, 2)}", color = signColor(move), fontSize = 13.sp)
    }
}

@Composable
fun CoinCard(coin: Coin, cs: CoinState, settings: Settings, lastBackendUpdate: Long, touch: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The chosen interval lives in each card, starting at 1h here and at 15m on the mini card. It
    // is passed as MutableState so CandleChart's effect restarts when a button changes it.
    val interval = remember { mutableStateOf("1h") }
    // alarmLog is searched from the front, so this is the first entry for the coin; the footer
    // treats the front of the same log as the newest alarms.
    val lastAlarm = TickerEngine.state.collectAsState().value.alarmLog.firstOrNull { it.coin == coin }
    Column(modifier.padding(6.dp).background(cardColor(cs), shape).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(coin.name, color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(" ${coin.display}", Modifier.weight(1f), color = textDim)
            if (isStale(cs, lastBackendUpdate)) Text(stringResource(R.string.stale), color = red, fontSize = 12.sp)
            // The alarm switch and the interval buttons appear only on touch cards; without them,
            // the chart stays on the card's starting interval.
            if (touch) {
                Text(stringResource(R.string.alarm_label), color = textDim, fontSize = 12.sp)
                // A missing coinAlarms entry counts as off. The change is stored in a coroutine,
                // so the switch moves only once the new settings flow back and recompose the card.
                Switch(settings.coinAlarms[coin] == true, { on -> scope.launch { coinCardSetAlarm(context, coin, on) } })
            }
        }
        Text(stringResource(R.string.avg_price), color = textDim, fontSize = 12.sp)
        Text(priceText(cs.avgPrice), color = textMain, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // The spread is appended only when spreadPct exists, with three decimals and false as the
        // third Fmt.pct argument.
        Text("${stringResource(R.string.bid)} ${priceText(cs.avgBid)}  ${stringResource(R.string.ask)} ${priceText(cs.avgAsk)}" +
            (cs.spreadPct?.let { "  ${Fmt.pct(it, 3, false)}" } ?: ""), color = textDim, fontSize = 13.sp)
        // The whole 24 h line, including high and low, takes the colour of change24h and stays dim
        // while it is unknown.
        Text("${stringResource(R.string.h24_suffix)} ${cs.change24h?.let { Fmt.pct(it, 2) } ?: "—"}  " +
            "${stringResource(R.string.high24)} ${priceText(cs.high24h)}  ${stringResource(R.string.low24)} ${priceText(cs.low24h)}",
            color = signColor(cs.change24h), fontSize = 13.sp)
        MoveLine(cs)
        lastAlarm?.let { Text(stringResource(R.string.last_alarm, alarmText(it)), color = textDim, fontSize = 12.sp) }
        if (touch) Row {
            listOf("15m", "1h", "4h", "1d").forEach { iv ->
                TextButton({ interval.value = iv }) { Text(iv, color = if (interval.value == iv) green else textDim, fontSize = 12.sp) }
            }
        }
        CandleChart(coin, interval, Modifier.fillMaxWidth().height(120.dp))
    }
}

@Composable
fun MiniCoinCard(coin: Coin, cs: CoinState, settings: Settings, lastBackendUpdate: Long, showCharts: Boolean, modifier: Modifier) {
    val interval = remember { mutableStateOf("15m") }
    Column(modifier.padding(4.dp).background(cardColor(cs), shape).padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(coin.name, Modifier.weight(1f), color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (isStale(cs, lastBackendUpdate)) Text(stringResource(R.string.stale), color = red, fontSize = 11.sp)
            // The mini card only shows that an alarm is on; it cannot be switched here.
            if (settings.coinAlarms[coin] == true) Text(" ${stringResource(R.string.alarm_label)}", color = textDim, fontSize = 11.sp)
        }
        Text(priceText(cs.avgPrice), color = textMain, fontSize = 18.sp)
        Text("${stringResource(R.string.h24_suffix)} ${cs.change24h?.let { Fmt.pct(it, 2) } ?: "—"}",
            color = signColor(cs.change24h), fontSize = 12.sp)
        MoveLine(cs)
        // weight(1f) lets the chart take whatever height is left in the card.
        if (showCharts) CandleChart(coin, interval, Modifier.fillMaxWidth().weight(1f))
    }
}

/** A strip of every active coin; a tap scrolls to that coin's card. */
@Composable
fun CompactOverview(state: AppState, coins: List<Coin>, onClick: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(4.dp)) {
        coins.forEachIndexed { i, c ->
            val cs = state.coins[c] ?: CoinState()
            // onClick gets the coin's position in coins, not a list index.
            Column(Modifier.padding(4.dp).background(card, shape).clickable { onClick(i) }.padding(8.dp)) {
                Text(c.name, color = textMain, fontWeight = FontWeight.Bold)
                Text(priceText(cs.avgPrice), color = textMain, fontSize = 13.sp)
                // The movement appears only once it is known.
                cs.movement?.let { Text(Fmt.pct(it, 2), color = signColor(it), fontSize = 12.sp) }
            }
        }
    }
}

/** Exchanges reachable, refresh age, the alarm threshold and the newest alarms. */
@Composable
fun CompactFooter(state: AppState, settings: Settings) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        // Reachable exchanges are counted against all Exchange entries, four in total, and the
        // line turns red when none is reachable.
        Text(stringResource(R.string.reachable, state.reachable, Exchange.entries.size),
            color = if (state.reachable > 0) textDim else red, fontSize = 12.sp)
        // The age is appended only after a first update, since a lastUpdate of 0 means none has
        // happened yet.
        Text(stringResource(R.string.refresh_note) + if (state.lastUpdate > 0) " · ${Fmt.age(state.lastUpdate)}" else "",
            color = textDim, fontSize = 12.sp)
        Text("${stringResource(R.string.alarm_at)} ±${Fmt.pct(settings.thresholdPct, 1, false)}", color = textDim, fontSize = 12.sp)
        // Shows at most five log entries, coloured by direction.
        state.alarmLog.take(5).forEach { Text(alarmText(it), color = if (it.up) green else red, fontSize = 12.sp) }
    }
}

/** Candles for the chosen interval; nothing is drawn while none could be fetched. */
@Composable
fun CandleChart(coin: Coin, interval: MutableState<String>, modifier: Modifier) {
    // remember(coin) drops the old candles when the coin changes, so a new coin draws nothing
    // until its fetch returns. An interval change keeps the old candles on screen until the new
    // ones arrive.
    var candles by remember(coin) { mutableStateOf<List<Candle>?>(null) }
    // The fetch runs on the IO dispatcher, and a coin or interval change cancels it and starts
    // another.
    LaunchedEffect(coin, interval.value) { candles = withContext(Dispatchers.IO) { chartKlinesFetch(coin, interval) } }
    // Draws nothing while the list is null (not fetched yet) or empty.
    val cs = candles?.takeIf { it.isNotEmpty() } ?: return
    Canvas(modifier) {
        val hi = cs.maxOf { it.high }
        // When every candle has the same high and low the range would be zero, so it falls back to
        // 1.0 to avoid dividing by zero.
        val range = (hi - cs.minOf { it.low }).takeIf { it > 0 } ?: 1.0
        val w = size.width / cs.size
        // Maps a price to a y pixel with the highest high at the top. For example, hi 110, range
        // 20 and height 100 put price 100 at y 50.
        fun y(v: Double) = ((hi - v) / range * size.height).toFloat()
        cs.forEachIndexed { i, c ->
            val col = if (c.close >= c.open) green else red
            drawLine(col, Offset(i * w + w / 2, y(c.high)), Offset(i * w + w / 2, y(c.low)), 1.5f)
            val top = y(max(c.open, c.close))
            // The body spans 70% of the slot width, centred with 15% on each side, and is at least
            // 1 px tall so a candle whose open equals its close still shows.
            drawRect(col, Offset(i * w + w * 0.15f, top), Size(w * 0.7f, max(1f, y(min(c.open, c.close)) - top)))
        }
    }
}
