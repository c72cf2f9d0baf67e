/*
 * Builds the whole app screen: a scrollable button bar, up to two headline marquees, a coin list
 * whose layout depends on the device and the settings, and whichever dialog is open. Prices and
 * settings arrive as state flows from TickerEngine, and headlines arrive from NewsEngine, which is
 * started once on first composition. Button handlers store settings through suspend helpers
 * launched on a remembered coroutine scope. Several of them go through change, which saves first
 * and then pushes the stored settings to the paired TV. Only one dialog shows at a time, chosen by
 * the dialog state, and every dialog closes by setting that state back to null.
 */
package com.briletro.cryptoticker

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import com.briletro.cryptoticker.ComposableSingletonsMainActivity as L

/**
 * The shared palette for this screen, the cards and the dialogs; bg and card stay internal to the
 * package.
 */
val green = Color(0xFF3FB950)
val red = Color(0xFFF85149)
val textMain = Color(0xFFE6EDF3)
val textDim = Color(0xFF8B949E)
internal val bg = Color(0xFF0D1117)
internal val card = Color(0xFF161B22)

/**
 * Which dialog is shown; a null dialog state means none. CRYPTO_SOURCES and WORLD_SOURCES are
 * reached only from the settings dialog's callback.
 */
private enum class Dialog { COINS, SETTINGS, PAIR, CRYPTO_SOURCES, WORLD_SOURCES }

@Composable
fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The engine state and settings are kept as State objects and passed down, so each list item
    // reads the current value itself when it composes.
    val stateDelegate = TickerEngine.state.collectAsState()
    val settingsDelegate = TickerEngine.settings.collectAsState()
    // Reading settings here makes App recompose on every settings change, which is what refreshes
    // the button labels and the layout choice.
    val settings = settingsDelegate.value
    val crypto by NewsEngine.crypto.collectAsState()
    val world by NewsEngine.world.collectAsState()
    // Remembered, so the device check runs once while App stays in composition rather than on each
    // recomposition.
    val tv = remember { isTvDevice(context) }
    var dialog by remember { mutableStateOf<Dialog?>(null) }
    // The Unit key starts the news engine once when App enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { NewsEngine.start(context) }

    MaterialTheme(colorScheme = darkColorScheme(primary = green, onPrimary = bg, background = bg, surface = card)) {
        Surface(Modifier.fillMaxSize(), color = bg) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    // The TV bar has no sound, detail or chart toggles, and its second button
                    // opens the same PAIR dialog as the phone's pair button.
                    if (tv) {
                        TextButton({ dialog = Dialog.COINS }, content = L.tvCoinsButton)
                        TextButton({ dialog = Dialog.PAIR }, content = L.tvSettingsButton)
                        TextButton({ testAlarm(context, true) }, content = L.tvTestUpButton)
                        TextButton({ testAlarm(context, false) }, content = L.tvTestDownButton)
                    } else {
                        TextButton({ dialog = Dialog.COINS }, content = L.coinsButton)
                        TextButton({ dialog = Dialog.PAIR }, content = L.pairButton)
                        TextButton({ dialog = Dialog.SETTINGS }, content = L.settingsButton)
                        TextButton({ testAlarm(context, true) }, content = L.testUpButton)
                        TextButton({ testAlarm(context, false) }, content = L.testDownButton)
                        TextButton({ scope.change(context) { toggleSound(context, settings) } }) {
                            Text(stringResource(if (settings.soundOn) R.string.sound_on else R.string.sound_off), fontSize = 12.sp)
                        }
                        // Unlike the neighbouring toggles, this one is launched directly rather
                        // than through change, so the detail view setting is stored without a push
                        // to the TV.
                        TextButton({ scope.launch { setDetailViewSetting(context, !settings.detailView) } }) {
                            Text(stringResource(if (settings.detailView) R.string.overview else R.string.detail), fontSize = 12.sp)
                        }
                        TextButton({ scope.change(context) { setOverviewChartsSetting(context, !settings.overviewCharts) } }) {
                            Text(stringResource(R.string.chart_toggle), fontSize = 12.sp)
                        }
                    }
                }
                // Each marquee appears only while its ticker switch is on; crypto headlines use
                // the main text colour and world headlines the dimmer one.
                if (settings.cryptoTickerOn) NewsRow(crypto, textMain)
                if (settings.worldTickerOn) NewsRow(world, textDim)
                val coins = settings.activeCoins
                // The item key is the coin's name; the cast assumes every list entry is a Coin.
                val key: (Any?) -> Any = { (it as Coin).name }
                when {
                    tv -> LazyRow(Modifier.fillMaxSize().padding(8.dp)) {
                        items(coins.size, TvItemsKey(key, coins), TvItemsContentType(TvItemsNoContentType, coins)) { i ->
                            TvItemContent(coins, i, stateDelegate, settingsDelegate)
                        }
                    }
                    settings.detailView -> {
                        // The list state is handed to the overview item, together with the scope,
                        // so that item can drive scrolling of this same list.
                        val listState = rememberLazyListState()
                        LazyColumn(Modifier.fillMaxSize(), listState) {
                            // The overview strip is the first list item and the footer the last,
                            // with one item per active coin between them.
                            item { ActiveCoinsOverviewItem(coins, stateDelegate, scope, listState)(this) }
                            items(coins.size, DetailItemsKey(key, coins), DetailItemsContentType(DetailItemsNoContentType, coins)) { i ->
                                DetailItemContent(coins, i, stateDelegate, settingsDelegate)
                            }
                            item { CompactFooterItem(stateDelegate, settingsDelegate)(this) }
                        }
                    }
                    else -> LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize().padding(4.dp)) {
                        items(coins.size, OverviewItemsKey(key, coins), contentType = OverviewItemsContentType(OverviewItemsNoContentType, coins)) { i ->
                            OverviewItemContent(coins, i, settings.overviewCharts, stateDelegate, settingsDelegate)
                        }
                    }
                }
            }
            // One shared close action: dismissing any dialog resets dialog to null, which hides it
            // on the next composition.
            val close = { dialog = null }
            when (dialog) {
                Dialog.COINS -> CoinPickerDialog(settings, close)
                // Opening a sources dialog replaces the settings dialog rather than stacking on
                // it, so closing the sources dialog returns to no dialog, not to settings.
                Dialog.SETTINGS -> SettingsDialog(settings, { crypto -> dialog = if (crypto) Dialog.CRYPTO_SOURCES else Dialog.WORLD_SOURCES }, close)
                Dialog.PAIR -> if (tv) TvPairDialog(close) else PhonePairDialog(settings, close)
                Dialog.CRYPTO_SOURCES -> SourcesDialog(true, settings, close)
                Dialog.WORLD_SOURCES -> SourcesDialog(false, settings, close)
                null -> {}
            }
        }
    }
}

/** Stores a settings change, then sends the stored settings to the paired TV, if any. */
internal fun CoroutineScope.change(context: Context, store: suspend () -> Unit) {
    launch {
        store()
        // The settings are re-read from SettingsStore after store has finished, so the push
        // carries what was actually saved rather than any value the caller captured earlier.
        PairClient.pushStored(context, SettingsStore.flow(context).first())
    }
}

/** What a real alarm does (tone, notification) for the first active coin, without log or cooldown. */
private fun testAlarm(context: Context, up: Boolean) {
    val s = TickerEngine.settings.value
    // With no active coins, the test does nothing.
    val coin = s.activeCoins.firstOrNull() ?: return
    // A coin with no state yet reports a price of 0.0.
    val price = TickerEngine.state.value.coins[coin]?.avgPrice ?: 0.0
    // The move is reported as exactly the threshold, positive for up and negative for down. For
    // example, a threshold of 0.5 gives +0.5 or -0.5.
    val ev = AlarmEvent(coin, up, if (up) s.thresholdPct else -s.thresholdPct, price, System.currentTimeMillis())
    // The tone plays only with sound on, and Notifier receives the same soundOn flag.
    if (s.soundOn) if (up) SoundPlayer.playUp(false) else SoundPlayer.playDown(false)
    Notifier.alarm(context, ev, s.soundOn)
}

/** One headline marquee; it stands still while pressed. */
@Composable
private fun NewsRow(items: List<NewsItem>, color: Color) {
    val paused = remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // Headlines are joined as "source: title" with a bullet separator. While the list is empty, a
    // loading string is shown and no scrolling runs.
    val text = if (items.isEmpty()) stringResource(R.string.news_loading)
        else items.joinToString("   •   ") { "${it.source}: ${it.title}" }
    // The effect restarts whenever the text or the paused flag changes. Setting paused cancels the
    // running loop, and clearing it starts a fresh loop from the current position.
    LaunchedEffect(text, paused.value) {
        if (items.isEmpty() || paused.value) return@LaunchedEffect
        // Each cycle waits a second, then scrolls the remaining distance at a constant 12 ms per
        // pixel (500 px left takes 6 s). Once the end is reached, the next cycle jumps back to the
        // start.
        while (true) {
            delay(1000)
            val left = scroll.maxValue - scroll.value
            if (left > 0) scroll.animateScrollBy(left.toFloat(), tween(left * 12, easing = LinearEasing))
            else scroll.scrollTo(0)
        }
    }
    // Scrolling is disabled for the user so only the loop moves the text, and pointerInput catches
    // presses for the pause. maxLines and softWrap keep the text to one line that can overflow
    // horizontally.
    Text(text, Modifier.fillMaxWidth().pointerInput(Unit) { detectTapGestures(onPress = { pauseWhilePressed(paused) }) }
        .horizontalScroll(scroll, enabled = false).padding(horizontal = 8.dp, vertical = 2.dp),
        color = color, fontSize = 13.sp, maxLines = 1, softWrap = false)
}

/**
 * A label that takes all remaining width, with a switch at the end; the settings and sources
 * dialogs build their rows from it.
 */
@Composable
internal fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = textMain)
        Switch(on, onChange)
    }
}
