/*
 * Persists the ticker's user preferences in the Context's Preferences DataStore and exposes them
 * as a Flow of Settings. flow maps every stored snapshot to a Settings, filling a default for each
 * absent key. Each setter writes one key in its own edit transaction. applyRemote merges a JSON
 * object in a single edit and touches only the keys that object contains. Per-coin alarm keys are
 * built from the Coin name, so renaming a Coin entry leaves its old value behind and the alarm
 * falls back to true.
 */
package com.briletro.cryptoticker

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

object SettingsStore {
    private val THRESHOLD = doublePreferencesKey("threshold")
    private val SOUND = booleanPreferencesKey("sound")
    private val BACKGROUND = booleanPreferencesKey("background")
    private val WORLD_TICKER = booleanPreferencesKey("world_ticker")
    private val CRYPTO_TICKER = booleanPreferencesKey("crypto_ticker")

    /**
     * A Coin named BTC maps to the key "alarm_BTC".
     */
    private fun coinKey(coin: Coin) = booleanPreferencesKey("alarm_${coin.name}")

    /**
     * Settings is built positionally, so the argument order must match its constructor; swapping
     * two Boolean lines would compile and silently mix settings. Every Coin in Coin.entries gets a
     * map entry, defaulting to true, and a fresh install reads threshold 0.5, currency USD and
     * empty feed sets.
     */
    fun flow(context: Context): Flow<Settings> =
        context.dataStore.data.map { prefs ->
            Settings(
                prefs[THRESHOLD] ?: 0.5,
                prefs[SOUND] ?: true,
                prefs[BACKGROUND] ?: true,
                Coin.entries.associateWith { prefs[coinKey(it)] ?: true },
                prefs[WORLD_TICKER] ?: true,
                prefs[CRYPTO_TICKER] ?: true,
                prefs[DETAIL_VIEW] ?: false,
                prefs[SELECTED_COINS] ?: setOf("BTC", "XRP", "XLM"),
                prefs[OVERVIEW_CHARTS] ?: true,
                prefs[CURRENCY] ?: "USD",
                prefs[DISABLED_FEEDS] ?: emptySet(),
                prefs[ENABLED_FEEDS] ?: emptySet(),
            )
        }

    suspend fun setThreshold(context: Context, value: Double) =
        context.dataStore.edit { it[THRESHOLD] = value }

    /**
     * These keys are declared after flow, but object properties are initialized before any member
     * can be called, so flow never reads them uninitialized.
     */
    private val DETAIL_VIEW = booleanPreferencesKey("detail_view")
    private val SELECTED_COINS = stringSetPreferencesKey("selected_coins")
    private val OVERVIEW_CHARTS = booleanPreferencesKey("overview_charts")

    suspend fun setSound(context: Context, value: Boolean) =
        context.dataStore.edit { it[SOUND] = value }

    suspend fun setBackground(context: Context, value: Boolean) =
        context.dataStore.edit { it[BACKGROUND] = value }

    suspend fun setCoinAlarm(context: Context, coin: Coin, value: Boolean) =
        context.dataStore.edit { it[coinKey(coin)] = value }

    suspend fun setWorldTicker(context: Context, value: Boolean) =
        context.dataStore.edit { it[WORLD_TICKER] = value }

    suspend fun setCryptoTicker(context: Context, value: Boolean) =
        context.dataStore.edit { it[CRYPTO_TICKER] = value }

    /** Detailní zobrazení. Výchozí vypnuto. */
    suspend fun setDetailView(context: Context, value: Boolean) =
        context.dataStore.edit { it[DETAIL_VIEW] = value }

    /** Obsah overview módu, výchozí BTC+XRP+XLM. */
    suspend fun setSelectedCoins(context: Context, value: Set<String>) =
        context.dataStore.edit { it[SELECTED_COINS] = value }

    /** Minigrafy v overview módu. Výchozí zapnuto. */
    suspend fun setOverviewCharts(context: Context, value: Boolean) =
        context.dataStore.edit { it[OVERVIEW_CHARTS] = value }

    private val CURRENCY = stringPreferencesKey("currency")

    /**
     * Disabled and enabled feeds are separate sets. Writing one never clears a name from the
     * other.
     */
    private val DISABLED_FEEDS = stringSetPreferencesKey("disabled_feeds")
    private val ENABLED_FEEDS = stringSetPreferencesKey("enabled_feeds")

    /** Měna zobrazení ceny. Výchozí USD. */
    suspend fun setCurrency(context: Context, value: String) =
        context.dataStore.edit { it[CURRENCY] = value }

    /** Explicitně VYPNUTÉ feedy (opt-out). Default = prázdné. */
    suspend fun setDisabledFeeds(context: Context, value: Set<String>) =
        context.dataStore.edit { it[DISABLED_FEEDS] = value }

    /** Explicitně ZAPNUTÉ feedy. Default = prázdné. */
    suspend fun setEnabledFeeds(context: Context, value: Set<String>) =
        context.dataStore.edit { it[ENABLED_FEEDS] = value }

    /**
     * Aplikuje nastavení přijaté jako JSON. Přepíše lokální hodnoty jen u klíčů,
     * které JSON obsahuje. Everything is optional; prázdný výběr mincí se ignoruje.
     */
    suspend fun applyRemote(context: Context, j: JSONObject) =
        context.dataStore.edit { p ->
            if (j.has("threshold")) p[THRESHOLD] = j.getDouble("threshold")
            // All writes share one edit, so collectors of flow see one combined update. If a value
            // has the wrong JSON type, the getter throws and the whole edit is dropped.
            if (j.has("sound")) p[SOUND] = j.getBoolean("sound")
            if (j.has("currency")) p[CURRENCY] = j.getString("currency")
            if (j.has("overviewCharts")) p[OVERVIEW_CHARTS] = j.getBoolean("overviewCharts")
            if (j.has("worldTicker")) p[WORLD_TICKER] = j.getBoolean("worldTicker")
            if (j.has("cryptoTicker")) p[CRYPTO_TICKER] = j.getBoolean("cryptoTicker")
            if (j.has("selectedCoins")) {
                val arr = j.getJSONArray("selectedCoins")
                // Duplicates collapse in toSet, so ["BTC","BTC"] stores {"BTC"}. Names are not
                // checked against Coin.
                val coins = (0 until arr.length()).map { arr.getString(it) }.toSet()
                if (coins.isNotEmpty()) p[SELECTED_COINS] = coins
            }
            // Unlike selectedCoins, an empty array here does replace the stored set, which clears
            // every opt-out.
            if (j.has("disabledFeeds")) {
                val arr = j.getJSONArray("disabledFeeds")
                p[DISABLED_FEEDS] = (0 until arr.length()).map { arr.getString(it) }.toSet()
            }
            if (j.has("enabledFeeds")) {
                val arr = j.getJSONArray("enabledFeeds")
                p[ENABLED_FEEDS] = (0 until arr.length()).map { arr.getString(it) }.toSet()
            }
            // Only entries named after a Coin are read and unknown names are ignored. A Coin
            // missing from the object keeps its stored alarm.
            if (j.has("coinAlarms")) {
                val ca = j.getJSONObject("coinAlarms")
                Coin.entries.forEach { c ->
                    if (ca.has(c.name)) p[coinKey(c)] = ca.getBoolean(c.name)
                }
            }
        }
}
