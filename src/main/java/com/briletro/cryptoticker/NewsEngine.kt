package com.briletro.cryptoticker

import android.content.Context
import android.util.Xml
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.xmlpull.v1.XmlPullParser

/**
 * RSS headlines for the two marquee rows: crypto news and world news. A default feed is on
 * unless it is in Settings.disabledFeeds; any other feed is on only when in Settings.enabledFeeds.
 */
object NewsEngine {
    data class Feed(val id: String, val name: String, val url: String, val crypto: Boolean, val onByDefault: Boolean)

    @Volatile var feeds = listOf(
        Feed("coindesk", "CoinDesk", "https://www.coindesk.com/arc/outboundfeeds/rss/", true, true),
        Feed("cointelegraph", "Cointelegraph", "https://cointelegraph.com/rss", true, true),
        Feed("decrypt", "Decrypt", "https://decrypt.co/feed", true, false),
        Feed("bitcoinmagazine", "Bitcoin Magazine", "https://bitcoinmagazine.com/.rss/full/", true, false),
        Feed("bbc_world", "BBC World", "https://feeds.bbci.co.uk/news/world/rss.xml", false, true),
        Feed("guardian_world", "The Guardian", "https://www.theguardian.com/world/rss", false, true),
        Feed("npr_world", "NPR World", "https://feeds.npr.org/1004/rss.xml", false, false),
        Feed("aljazeera", "Al Jazeera", "https://www.aljazeera.com/xml/rss/all.xml", false, false),
    )

    private const val REFRESH_MS = 10 * 60_000L
    private const val KEEP = 30

    val crypto = MutableStateFlow<List<NewsItem>>(emptyList())
    val world = MutableStateFlow<List<NewsItem>>(emptyList())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val kicks = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null

    val defaultIds: Set<String> get() = feeds.filter { it.onByDefault }.map { it.id }.toSet()

    fun enabledIds(s: Settings): Set<String> = defaultIds - s.disabledFeeds + s.enabledFeeds

    /** Starts the fetch loop once; it refetches every REFRESH_MS or on kick. */
    fun start(context: Context) {
        if (job?.isActive == true) return
        val app = context.applicationContext
        job = scope.launch {
            while (true) {
                runCatching { refresh(app) }
                withTimeoutOrNull(REFRESH_MS) { kicks.receive() }
            }
        }
    }

    /** Refetch now, e.g. after the enabled feeds changed. */
    fun kick(context: Context) {
        start(context)
        kicks.trySend(Unit)
    }

    private suspend fun refresh(context: Context) {
        val enabled = enabledIds(SettingsStore.flow(context).first())
        val items = feeds.filter { it.id in enabled }
            .flatMap { f -> runCatching { fetch(f) }.getOrDefault(emptyList()) }
            .sortedByDescending { it.pubDate }
        val byId = feeds.associateBy { it.id }
        crypto.value = items.filter { byId[it.sourceId]?.crypto == true }.take(KEEP)
        world.value = items.filter { byId[it.sourceId]?.crypto == false }.take(KEEP)
    }

    private fun fetch(feed: Feed): List<NewsItem> {
        val con = (URL(feed.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
        }
        try {
            return con.inputStream.use { parse(feed, it) }
        } finally {
            con.disconnect()
        }
    }

    private fun parse(feed: Feed, input: java.io.InputStream): List<NewsItem> {
        val p = Xml.newPullParser()
        p.setInput(input, null)
        val dates = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        val out = mutableListOf<NewsItem>()
        var fields: MutableMap<String, String>? = null
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.eventType == XmlPullParser.START_TAG) {
                if (p.name == "item") fields = mutableMapOf()
                else if (fields != null && p.name in setOf("title", "link", "pubDate")) fields[p.name] = p.nextText().trim()
            } else if (p.eventType == XmlPullParser.END_TAG && p.name == "item") {
                val f = fields ?: continue
                val title = f["title"].orEmpty()
                if (title.isNotEmpty()) {
                    val ts = f["pubDate"]?.let { runCatching { dates.parse(it)?.time }.getOrNull() } ?: 0L
                    out += NewsItem(feed.name, title, f["link"].orEmpty(), ts, feed.id)
                }
                fields = null
            }
        }
        return out
    }
}
