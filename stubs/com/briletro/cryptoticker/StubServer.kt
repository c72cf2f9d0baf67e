// Stand-in for the outside servers the app calls, which cannot be reached here: the public REST
// APIs of Binance, Kraken, Coinbase and Bybit (tickers, klines, EUR rate) and the RSS news feeds.
// One JDK HTTP server on 127.0.0.1 answers each API's format from the quotes, candles, EUR rate and
// news items its caller sets; a coin without a quote gets that exchange's error answer.
package com.briletro.cryptoticker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class StubServer : AutoCloseable {
    private val quotes = ConcurrentHashMap<Pair<Exchange, Coin>, Quote>()
    /** Exchanges that answer 503 to everything. */
    val down: MutableSet<Exchange> = ConcurrentHashMap.newKeySet()
    val candles = ConcurrentHashMap<Coin, List<Candle>>()
    /** Feed id → the items its RSS lists. */
    val news = ConcurrentHashMap<String, List<NewsItem>>()
    /** USD per euro (Binance EURUSDT); null answers an error. */
    @Volatile var eurUsd: Double? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> runCatching { route(ex) }.onFailure { reply(ex, 500, "{}") } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun setQuote(exchange: Exchange, coin: Coin, quote: Quote) { quotes[exchange to coin] = quote }

    /** The same quote on every exchange. */
    fun setPrice(coin: Coin, quote: Quote) = Exchange.entries.forEach { setQuote(it, coin, quote) }

    /** Points the app's exchange addresses and news feeds at this server. */
    fun pointAppHere() {
        ExchangeApis.binanceBase = url; ExchangeApis.krakenBase = url
        ExchangeApis.coinbaseBase = url; ExchangeApis.bybitBase = url
        NewsEngine.feeds = NewsEngine.feeds.map { it.copy(url = "$url/rss/${it.id}") }
    }

    override fun close() = server.stop(0)

    private fun reply(ex: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun quote(e: Exchange, c: Coin) = quotes[e to c]
    private fun num(v: Double?) = v?.toBigDecimal()?.toPlainString()

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val exchange = when {
            path.startsWith("/api/") -> Exchange.BINANCE
            path.startsWith("/0/") -> Exchange.KRAKEN
            path.startsWith("/products/") -> Exchange.COINBASE
            path.startsWith("/v5/") -> Exchange.BYBIT
            else -> null
        }
        if (exchange != null && exchange in down) return reply(ex, 503, "{}")
        when {
            path == "/api/v3/ticker/24hr" -> {
                val symbols = JSONArray(q["symbols"]).let { a -> (0 until a.length()).map { a.getString(it) } }
                val coins = symbols.map { s -> Coin.entries.find { it.binanceSymbol == s } }
                if (coins.any { it == null || quote(Exchange.BINANCE, it) == null })
                    return reply(ex, 400, """{"code":-1121,"msg":"Invalid symbol."}""")
                reply(ex, 200, JSONArray(coins.map { c ->
                    val t = quote(Exchange.BINANCE, c!!)!!
                    JSONObject().put("symbol", c.binanceSymbol).put("lastPrice", num(t.price))
                        .put("bidPrice", num(t.bid ?: t.price)).put("askPrice", num(t.ask ?: t.price))
                        .put("priceChangePercent", num(t.changePct24h ?: 0.0))
                        .put("highPrice", num(t.high24h ?: t.price)).put("lowPrice", num(t.low24h ?: t.price))
                }).toString())
            }
            path == "/api/v3/klines" -> {
                val c = Coin.entries.find { it.binanceSymbol == q["symbol"] }
                val list = c?.let { candles[it] } ?: return reply(ex, 400, """{"code":-1121,"msg":"Invalid symbol."}""")
                reply(ex, 200, JSONArray(list.map {
                    // Each candle gets a close time of open + 59_999 and only seven fields,
                    // whatever interval the request names, while Binance sends twelve fields per
                    // kline and a close time at the end of the requested interval.
                    JSONArray(listOf(it.time, num(it.open), num(it.high), num(it.low), num(it.close), num(it.volume), it.time + 59_999))
                }).toString())
            }
            path == "/api/v3/ticker/price" && q["symbol"] == "EURUSDT" -> {
                val rate = eurUsd ?: return reply(ex, 400, """{"code":-1121,"msg":"Invalid symbol."}""")
                reply(ex, 200, JSONObject().put("symbol", "EURUSDT").put("price", num(rate)).toString())
            }
            path == "/0/public/Ticker" -> {
                val result = JSONObject()
                for (pair in q["pair"].orEmpty().split(",")) {
                    val c = Coin.entries.find { it.krakenPair == pair }
                    val t = c?.let { quote(Exchange.KRAKEN, it) }
                        ?: return reply(ex, 200, """{"error":["EQuery:Unknown asset pair"]}""")
                    // Each pair gets only the a, b and c arrays, with fixed lot volumes, while
                    // Kraken also sends volume, VWAP, trade count, low, high and open.
                    result.put(c.krakenResultKey, JSONObject()
                        .put("a", JSONArray(listOf(num(t.ask ?: t.price), "1", "1.000")))
                        .put("b", JSONArray(listOf(num(t.bid ?: t.price), "1", "1.000")))
                        .put("c", JSONArray(listOf(num(t.price), "0.1"))))
                }
                reply(ex, 200, JSONObject().put("error", JSONArray()).put("result", result).toString())
            }
            path.startsWith("/products/") && path.endsWith("/ticker") -> {
                val pair = path.removePrefix("/products/").removeSuffix("/ticker")
                val t = Coin.entries.find { it.coinbasePair == pair }?.let { quote(Exchange.COINBASE, it) }
                    ?: return reply(ex, 404, """{"message":"NotFound"}""")
                // time is the fixed text "now", and size, volume and trade_id are absent, while
                // Coinbase sends an ISO 8601 timestamp and those fields.
                reply(ex, 200, JSONObject().put("price", num(t.price)).put("bid", num(t.bid ?: t.price))
                    .put("ask", num(t.ask ?: t.price)).put("time", "now").toString())
            }
            path == "/v5/market/tickers" -> {
                // The category query is ignored and the answer always says spot, while Bybit
                // requires category and answers for the one asked.
                val t = Coin.entries.find { it.bybitSymbol == q["symbol"] }?.let { quote(Exchange.BYBIT, it) }
                    ?: return reply(ex, 200, """{"retCode":10001,"retMsg":"Not supported symbols","result":{}}""")
                val item = JSONObject().put("symbol", q["symbol"]).put("lastPrice", num(t.price))
                    .put("bid1Price", num(t.bid ?: t.price)).put("ask1Price", num(t.ask ?: t.price))
                reply(ex, 200, JSONObject().put("retCode", 0).put("retMsg", "OK").put("result",
                    JSONObject().put("category", "spot").put("list", JSONArray().put(item))).toString())
            }
            path.startsWith("/rss/") -> {
                val items = news[path.removePrefix("/rss/")] ?: return reply(ex, 404, "not found", "text/plain")
                val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
                reply(ex, 200, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>feed</title>" +
                    items.joinToString("") {
                        "<item><title>${esc(it.title)}</title><link>${esc(it.link)}</link>" +
                            "<pubDate>${date.format(Date(it.pubDate))}</pubDate></item>"
                    } + "</channel></rss>", "application/rss+xml")
            }
            else -> reply(ex, 404, "{}")
        }
    }
}
