/*
 * Finds TVs that advertise the NSD_TYPE service over mDNS and posts the chosen settings as JSON to
 * a paired TV's /settings HTTP endpoint. Pairing state lives in the "pair" SharedPreferences
 * (token, host, port, name). Only attempt writes it, and only after an ok reply; unpair clears it.
 * discover fills the found and status flows for a picker. push uses either a given Tv or the
 * stored host and port. On a network failure without a code or a given Tv, push asks rediscover
 * for one retry. status and linkOk report the last outcome.
 */
package com.briletro.cryptoticker

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Zoekt TV's via mDNS en stuurt de gekozen instellingen naar de gekoppelde TV.
 * Zonder gekoppelde TV doet een push niets.
 */
object PairClient {
    /**
     * A SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.IO is used
     * because push blocks on HTTP and on Thread.sleep in rediscover.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    data class Tv(val name: String, val host: String, val port: Int)

    /**
     * Each update replaces the whole list, so the StateFlow emits a new value.
     */
    val found = MutableStateFlow<List<Tv>>(emptyList())
    val status = MutableStateFlow("")
    /** null = onbekend, true = laatst succesvol, false = laatst onbereikbaar */
    val linkOk = MutableStateFlow<Boolean?>(null)

    /**
     * No pairing sets null. Paired with an unknown state sets true as an optimistic value. An
     * existing true or false is left as it is.
     */
    fun refreshLinkState(context: Context) {
        if (pairedName(context) == null) linkOk.value = null
        else if (linkOk.value == null) linkOk.value = true   // gepaird, nog onbevestigd
    }

    fun pairedName(context: Context): String? =
        context.getSharedPreferences("pair", Context.MODE_PRIVATE).getString("tv_naam", null)

    fun unpair(context: Context) {
        context.getSharedPreferences("pair", Context.MODE_PRIVATE).edit().clear().apply()
        status.value = ""; linkOk.value = null
    }

    /**
     * Set for the 12 s that discover's scan runs. The stop coroutine and a throwing
     * discoverServices call clear it. rediscover neither checks nor sets it.
     */
    private var discovering = false
    /**
     * Blocks the calling thread. It polls every 300 ms, at most 20 times (6000 ms), and stops
     * early on a name match. If wantedName is null, it stops at the first TV. After a timeout it
     * returns the first TV found anyway, or null if none was found or NSD threw.
     */
    private fun rediscover(context: Context, wantedName: String?): Tv? {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val list = java.util.concurrent.CopyOnWriteArrayList<Tv>()
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                try { nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(i: NsdServiceInfo, e: Int) {}
                    override fun onServiceResolved(i: NsdServiceInfo) {
                        val addr = i.host?.hostAddress ?: return
                        val h = if (addr.contains(":")) "[${addr.substringBefore('%')}]" else addr
                        // Resolve callbacks add to the copy-on-write list while the polling loop
                        // reads it.
                        list += Tv(i.serviceName, h, i.port)
                    }
                }) } catch (_: Exception) {}
            }
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onStartDiscoveryFailed(t: String, e: Int) {}
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
        }
        return try {
            nsd.discoverServices(NSD_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
            var waited = 0; var pick: Tv? = null
            while (waited < 6000) {
                Thread.sleep(300); waited += 300
                // stop zodra de gekozen TV gevonden is
                pick = list.find { it.name == wantedName }
                    ?: if (wantedName == null) list.firstOrNull() else null
                if (pick != null) break
            }
            runCatching { nsd.stopServiceDiscovery(l) }
            // A timeout without a name match falls back to any TV found, so a renamed TV can still
            // be reached.
            pick ?: list.firstOrNull()
        } catch (_: Exception) { null }
    }

    fun discover(context: Context) {
        if (discovering) return   // dubbele scan (rivaliserende poging) voorkomen
        discovering = true; found.value = emptyList()
        status.value = context.getString(R.string.searching_tvs)
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                try { nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(i: NsdServiceInfo, e: Int) {}
                    override fun onServiceResolved(i: NsdServiceInfo) {
                        val addr = i.host?.hostAddress ?: return
                        // IPv6 → tussen [] en zonder scope-id (%wlan0)
                        val host = if (addr.contains(":")) "[${addr.substringBefore('%')}]" else addr
                        val tv = Tv(i.serviceName, host, i.port)
                        found.value = found.value.filterNot { it.host == tv.host } + tv
                        status.value = context.getString(R.string.tvs_found, found.value.size)
                    }
                }) } catch (_: Exception) {}
            }
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onStartDiscoveryFailed(t: String, e: Int) {
                status.value = context.getString(R.string.search_failed)
            }
            override fun onStopDiscoveryFailed(t: String, e: Int) {}
        }
        try {
            nsd.discoverServices(NSD_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
            // na 12 s zelf stoppen, anders loopt het zoeken door
            scope.launch {
                delay(12000)
                runCatching { nsd.stopServiceDiscovery(l) }
                // Re-enables discover only after this delay. A second call during the 12 s is
                // ignored.
                discovering = false
                // A non-empty result keeps the tvs_found count message.
                if (found.value.isEmpty()) status.value = context.getString(R.string.no_tv_found)
            }
        } catch (_: Exception) { discovering = false }
    }

    /**
     * Eén push-poging naar host:port met optionele [codeInvoer].
     * true = ok, false = code fout, null = netwerkfout.
     * Bewaart bij succes token, host, poort en TV-naam.
     */
    private fun attempt(
        context: Context, settings: Settings, host: String, port: Int,
        tvName: String?, codeInvoer: String?
    ): Boolean? {
        val sp = context.getSharedPreferences("pair", Context.MODE_PRIVATE)
        var con: HttpURLConnection? = null
        return try {
            val body = JSONObject().apply {
                put("van", Build.MODEL)
                if (codeInvoer != null) put("code", codeInvoer)
                // Once stored, the token goes out with every request, alongside or instead of a
                // code.
                sp.getString("token", null)?.let { put("token", it) }
                put("settings", settings.toSyncJson())
            }
            con = (URL("http://$host:$port/settings").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 4000; readTimeout = 4000
                doOutput = true; setRequestProperty("Content-Type", "application/json")
            }
            con.outputStream.use { it.write(body.toString().toByteArray()) }
            // A non-2xx body is still read from errorStream, so an ok:false reply gives false
            // rather than null. A missing stream becomes "".
            val text = (if (con.responseCode in 200..299) con.inputStream else con.errorStream)
                ?.bufferedReader()?.readText() ?: ""
            con.disconnect()
            // A body that is not JSON, or has no "ok", counts as false ("code wrong"), not as a
            // network error.
            val ok = runCatching { JSONObject(text).optBoolean("ok") }.getOrDefault(false)
            if (ok) {
                // optString returns "" when the reply has no token, so "" is stored.
                val token = JSONObject(text).optString("token")
                sp.edit().putString("token", token).putString("tv_host", host)
                    .putInt("tv_port", port)
                    .putString("tv_naam", tvName ?: sp.getString("tv_naam", "TV")).apply()
            }
            ok
        } catch (_: Exception) { con?.disconnect(); null }
    }

    /**
     * Stuurt [settings]. Met [tv] en [codeInvoer] = (her)koppelen; zonder TV
     * opnieuw zoeken als de opgeslagen host onbereikbaar is. true = ok.
     */
    fun push(
        context: Context, settings: Settings, tv: Tv? = null, codeInvoer: String? = null
    ): Boolean {
        val sp = context.getSharedPreferences("pair", Context.MODE_PRIVATE)
        val host: String; val port: Int
        if (tv != null) {
            host = tv.host; port = tv.port
        } else {
            // Not paired and no Tv given: returns false without touching status or linkOk.
            host = sp.getString("tv_host", null) ?: return false
            port = sp.getInt("tv_port", 0)
        }
        // 0 is getInt's default, so it means no stored port. This also returns false silently.
        if (port == 0) return false
        var result = attempt(context, settings, host, port, tv?.name, codeInvoer)
        // onbereikbaar: vraag mDNS opnieuw en probeer zo nog een keer
        if (result == null && tv == null && codeInvoer == null) {
            status.value = context.getString(R.string.tv_search_retry)
            rediscover(context, sp.getString("tv_naam", null))?.let {
                // The retry sends no code and stores the rediscovered host, port and name on
                // success.
                result = attempt(context, settings, it.host, it.port, it.name, null)
            }
        }
        return when (result) {
            true -> { status.value = context.getString(R.string.sent_ok, Fmt.time(System.currentTimeMillis())); linkOk.value = true; true }
            false -> { status.value = context.getString(R.string.code_wrong); false }
            // A failed pairing attempt with a code leaves linkOk unchanged. Only a routine push
            // marks the link as down.
            null -> { status.value = context.getString(R.string.tv_unreachable); if (codeInvoer == null) linkOk.value = false; false }
        }
    }

    /** Fire-and-forget: synchroniseert na elke wijziging, mits gekoppeld. */
    fun pushStored(context: Context, settings: Settings) {
        // Runs on the IO scope because push does blocking network and sleep calls. The Boolean
        // result is dropped; the outcome shows only through status and linkOk.
        scope.launch { push(context, settings) }
    }
}
