/*
 * Shows the app's modal dialogs: a coin picker, a settings sheet, news source lists, and the
 * pairing dialogs for phone and TV. Each is an AlertDialog whose confirm button and outside
 * dismissal both call the close action it was given. Setting changes run as coroutines on a
 * remembered scope, mostly through change, which saves them and then pushes the stored settings to
 * the paired TV. The phone pairing dialog reads discovery results, status and link state from
 * PairClient flows and does its sending on the IO dispatcher. The TV dialog asks PairServer for a
 * fresh code when it opens and clears that code on every close.
 */
package com.briletro.cryptoticker

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser
import com.briletro.cryptoticker.ComposableSingletonsMainActivity as L

@Composable
fun CoinPickerDialog(settings: Settings, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every coin is listed, not just the selected ones; a coin counts as selected when its name is
    // in selectedCoins.
    val all = Coin.entries
    AlertDialog(onClose, { TextButton(onClose, content = L.coinPickerDone) }, title = L.coinPickerTitle, text = {
        LazyColumn {
            // Rows are keyed by coin name, matching the key used for the main list.
            items(all.size, CoinPickerItemsKey({ (it as Coin).name }, all), CoinPickerItemsContentType(CoinPickerItemsNoContentType, all)) { i ->
                val coin = all[i]
                val sel = coin.name in settings.selectedCoins
                // The row tap and the checkbox share one toggle action, so both behave the same.
                val toggle = CoinPickerToggle(sel, settings, coin, scope, context)
                Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(sel, { toggle() })
                    Text("${coin.name} · ${coin.display}", Modifier.weight(1f), color = textMain)
                    // The alarm switch is independent of selection, and a missing coinAlarms entry
                    // counts as off.
                    Switch(settings.coinAlarms[coin] == true, CoinPickerAlarmToggle(scope, context, coin))
                }
            }
        }
    })
}

/** The locales that R.xml.locales_config lists. */
private fun localeTags(context: Context): List<String> {
    // Walks the XML events to the end of the document and collects the android:name attribute of
    // each locale element in file order; all other elements are skipped.
    val p = context.resources.getXml(R.xml.locales_config)
    val tags = mutableListOf<String>()
    while (p.next() != XmlPullParser.END_DOCUMENT) {
        if (p.eventType == XmlPullParser.START_TAG && p.name == "locale")
            tags += p.getAttributeValue("http://schemas.android.com/apk/res/android", "name")
    }
    return tags
}

@Composable
fun SettingsDialog(settings: Settings, onSources: (crypto: Boolean) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The locale list is parsed once while the dialog stays in composition.
    val tags = remember { localeTags(context) }
    AlertDialog(onClose, { TextButton(onClose, content = L.settingsDone) }, title = L.settingsTitle, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text(stringResource(R.string.alarm_at), color = textDim)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // Fixed threshold choices in percent; each one is stored and then pushed through
                // change.
                listOf(0.3, 0.5, 1.0, 2.0, 3.0).forEach { t ->
                    TextButton({ scope.change(context) { applyThreshold(context, t) } }) { ThresholdOption(t, settings)() }
                }
            }
            // When sound is off the label uses the sound_off_click string, not the sound_off
            // string that the top bar uses.
            SwitchRow(stringResource(if (settings.soundOn) R.string.sound_on else R.string.sound_off_click), settings.soundOn) {
                scope.change(context) { toggleSound(context, settings) }
            }
            SwitchRow(stringResource(R.string.background), settings.backgroundOn) { on ->
                scope.change(context) { applyBackground(context, on) }
            }
            // Per-coin alarm switches are offered only for active coins, unlike the picker, which
            // lists every coin.
            settings.activeCoins.forEach { c ->
                SwitchRow("${c.name} ${stringResource(R.string.alarm_label)}", settings.coinAlarms[c] == true) { on ->
                    scope.change(context) { applyCoinAlarm(context, c, on) }
                }
            }
            SwitchRow(stringResource(R.string.news_switch), settings.cryptoTickerOn) { on ->
                scope.change(context) { applyCryptoTicker(context, on) }
            }
            SwitchRow(stringResource(R.string.world_switch), settings.worldTickerOn) { on ->
                scope.change(context) { applyWorldTicker(context, on) }
            }
            Row {
                // Currency choices; the current currency is drawn green.
                listOf("USD", "EUR").forEach { cur ->
                    TextButton({ scope.change(context) { SettingsStore.setCurrency(context, cur) } }) {
                        Text(cur, color = if (settings.currency == cur) green else textMain)
                    }
                }
            }
            Text(stringResource(R.string.language), color = textDim)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // An empty tag stands for the system language and calls setLanguage directly,
                // without change, so nothing is pushed to the TV.
                TextButton({ setLanguage(context, "") }) { Text(stringResource(R.string.lang_system)) }
                tags.forEach { tag ->
                    val locale = Locale.forLanguageTag(tag)
                    // Each language is named in its own locale, so it reads in that language
                    // whatever the current one is.
                    TextButton({ setLanguage(context, tag) }) { Text(locale.getDisplayName(locale)) }
                }
            }
            Text(stringResource(R.string.news_sources), color = textDim)
            Row {
                // False opens the world sources and true the crypto sources; App then swaps the
                // settings dialog for the sources dialog.
                TextButton({ onSources(false) }, content = L.worldSourcesButton)
                TextButton({ onSources(true) }, content = L.newsSourcesButton)
            }
        }
    })
}

/** Per-app language through LocaleManager (Android 13+); "" follows the system. */
private fun setLanguage(context: Context, tag: String) {
    if (Build.VERSION.SDK_INT >= 33) {
        // If the system service is unavailable, the safe call leaves the language unchanged.
        context.getSystemService(LocaleManager::class.java)?.applicationLocales = LocaleList.forLanguageTags(tag)
    }
}

@Composable
fun SourcesDialog(crypto: Boolean, settings: Settings, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The enabled feed ids are recomputed from the settings on each composition, so the switches
    // follow stored changes.
    val enabled = NewsEngine.enabledIds(settings)
    AlertDialog(onClose, { TextButton(onClose, content = L.sourcesDone) }, title = {
        Text(stringResource(if (crypto) R.string.crypto_sources else R.string.world_sources), color = textMain, fontSize = 18.sp)
    }, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Only feeds of the requested kind, crypto or world, are listed.
            NewsEngine.feeds.filter { it.crypto == crypto }.forEach { f ->
                SwitchRow(f.name, f.id in enabled) { on ->
                    scope.change(context) { toggleFeed(context, settings, f, on, NewsEngine.defaultIds) }
                }
            }
        }
    })
}

@Composable
fun PhonePairDialog(settings: Settings, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val found by PairClient.found.collectAsState()
    val status by PairClient.status.collectAsState()
    val linkOk by PairClient.linkOk.collectAsState()
    // The chosen TV, the typed code and the paired name live only in this dialog. paired starts
    // from the stored name and is cleared here on unpair.
    val chosen = remember { mutableStateOf<PairClient.Tv?>(null) }
    val codeText = remember { mutableStateOf("") }
    val paired = remember { mutableStateOf(PairClient.pairedName(context)) }
    // When the dialog opens it refreshes the link state first and then starts discovery, once per
    // opening.
    LaunchedEffect(Unit) {
        PairClient.refreshLinkState(context)
        PairClient.discover(context)
    }
    AlertDialog(onClose, { TextButton(onClose, content = L.phonePairDone) }, title = L.phonePairTitle, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            paired.value?.let {
                // A tick or cross follows the paired name according to linkOk; a null linkOk adds
                // nothing and keeps the text green.
                Text(stringResource(R.string.paired_with, it) + if (linkOk == false) " ✕" else if (linkOk == true) " ✓" else "",
                    color = if (linkOk == false) red else green)
            }
            Text(status, color = textDim, fontSize = 13.sp)
            found.forEach { tv ->
                Row(Modifier.fillMaxWidth().clickable { chosen.value = tv }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(chosen.value == tv, { chosen.value = tv })
                    Text(tv.name, color = textMain)
                }
            }
            OutlinedTextField(codeText.value, { codeText.value = it }, label = L.codeFieldLabel, singleLine = true)
            Row {
                // Pairing runs off the main thread, and the button stays disabled until a TV is
                // chosen.
                Button({ scope.launch(Dispatchers.IO) { pushPairing(context, settings, chosen, codeText, paired) } },
                    enabled = chosen.value != null, content = L.pairActionButton)
                // Send now and Unpair appear only while a paired name is known.
                if (paired.value != null) {
                    TextButton({ scope.launch(Dispatchers.IO) { PairClient.push(context, settings) } }, content = L.sendNowButton)
                    TextButton({ PairClient.unpair(context); paired.value = null }, content = L.unpairButton)
                }
            }
        }
    })
}

@Composable
fun TvPairDialog(onClose: () -> Unit) {
    val code by PairServer.code.collectAsState()
    val status by PairServer.status.collectAsState()
    // Every opening requests a new code.
    LaunchedEffect(Unit) { PairServer.newCode() }
    // Both the button and outside dismissal clear the code before closing.
    val close = { PairServer.clearCode(); onClose() }
    AlertDialog(close, { TextButton(close, content = L.tvPairClose) }, title = L.tvPairTitle, text = {
        Column {
            // Dashes are shown until a code is available.
            Text(code ?: "----", color = green, fontSize = 40.sp)
            Text(stringResource(R.string.pair_tv_instr), color = textMain)
            // An empty status falls back to the waiting text.
            Text(status.ifEmpty { stringResource(R.string.pair_waiting) }, color = textDim)
        }
    })
}
