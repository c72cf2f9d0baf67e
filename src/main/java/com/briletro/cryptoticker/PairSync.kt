/*
 * Holds pieces shared by the settings sync: the NSD service type that PairServer advertises, a
 * check for TV mode, and the conversion of Settings into sync JSON.
 */
package com.briletro.cryptoticker

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import org.json.JSONArray
import org.json.JSONObject

/** NSD-servicetype voor de instellingen-sync. */
const val NSD_TYPE = "_cryptoticker._tcp."

/**
 * True only when the UI mode type reported by the system is television.
 */
fun isTvDevice(context: Context): Boolean =
    (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
        Configuration.UI_MODE_TYPE_TELEVISION

/**
 * De instellingen als JSON in het sync-formaat.
 */
fun Settings.toSyncJson(): JSONObject = JSONObject().apply {
    put("threshold", thresholdPct)
    put("sound", soundOn)
    put("currency", currency)
    put("overviewCharts", overviewCharts)
    put("worldTicker", worldTickerOn)
    put("cryptoTicker", cryptoTickerOn)
    // The sets are turned into lists so that JSONArray can take them.
    put("selectedCoins", JSONArray(selectedCoins.toList()))
    put("disabledFeeds", JSONArray(disabledFeeds.toList()))
    put("enabledFeeds", JSONArray(enabledFeeds.toList()))
    // Alarms become an object keyed by each id's name, with its percentage as the value.
    put("coinAlarms", JSONObject().also { alarmsJson ->
        coinAlarms.forEach { (id, pct) -> alarmsJson.put(id.name, pct) }
    })
}
