/*
 * Fetches quotes, candles and a euro rate from public REST APIs and parses the JSON into Quote and
 * Candle values. Every request goes through get, which sets 5 s timeouts, rejects non-2xx statuses
 * and disconnects on both success and failure. Binance and Kraken are asked once for a whole coin
 * list and drop coins missing from the answer, while Coinbase and Bybit are asked one coin at a
 * time. Only the Binance quote carries 24 h figures.
 */
package com.briletro.cryptoticker

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Public REST endpoints of the four exchanges. Every call blocks and throws on a network error,
 * a non-2xx status or an error reported in the body.
 */
object ExchangeApis {
    /**
     * The base URLs are volatile vars, so a change made on one thread is seen by the next request
     * on any other thread.
     */
    @Volatile var binanceBase = "https://api.binance.com"
    @Volatile var krakenBase = "https://api.kraken.com"
    @Volatile var coinbaseBase = "https://api.exchange.coinbase.com"
    @Volatile var bybitBase = "https://api.bybit.com"

    private fun get(url: String): String {
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000; readTimeout = 5000
        }
        try {
            // Reading responseCode sends the request. The body is read only for a 2xx status, and
            // finally disconnects on both paths.
            if (con.responseCode !in 200..299) throw IOException("HTTP ${con.responseCode}: $url")
            return con.inputStream.bufferedReader().use { it.readText() }
        } finally {
            con.disconnect()
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** One 24 h ticker request for all coins; the only source of 24 h change, high and low. */
    fun fetchBinance(coins: List<Coin>): Map<Coin, Quote> {
        if (coins.isEmpty()) return emptyMap()
        // The symbols are sent as a URL-encoded JSON array; two coins, for example, give a
        // two-element array string.
        val symbols = JSONArray(coins.map { it.binanceSymbol }).toString()
        val arr = JSONArray(get("$binanceBase/api/v3/ticker/24hr?symbols=${enc(symbols)}"))
        val now = System.currentTimeMillis()
        // Indexing by symbol makes the answer's order irrelevant.
        val bySymbol = (0 until arr.length()).map { arr.getJSONObject(it) }.associateBy { it.getString("symbol") }
        return coins.mapNotNull { c ->
            val o = bySymbol[c.binanceSymbol] ?: return@mapNotNull null
            c to Quote(
                price = o.getString("lastPrice").toDouble(),
                bid = o.getString("bidPrice").toDouble(),
                ask = o.getString("askPrice").toDouble(),
                changePct24h = o.getString("priceChangePercent").toDouble(),
                high24h = o.getString("highPrice").toDouble(),
                low24h = o.getString("lowPrice").toDouble(),
                ts = now,
            )
        }.toMap()
    }

    /** One ticker request for all pairs; the answer is keyed by krakenResultKey. */
    fun fetchKraken(coins: List<Coin>): Map<Coin, Quote> {
        if (coins.isEmpty()) return emptyMap()
        val j = JSONObject(get("$krakenBase/0/public/Ticker?pair=${coins.joinToString(",") { it.krakenPair }}"))
        val errors = j.optJSONArray("error")
        // Kraken can report failures in its error array under a 2xx status, so the array is
        // checked explicitly.
        if (errors != null && errors.length() > 0) throw IOException("Kraken: $errors")
        val result = j.getJSONObject("result")
        val now = System.currentTimeMillis()
        return coins.mapNotNull { c ->
            val o = result.optJSONObject(c.krakenResultKey) ?: return@mapNotNull null
            c to Quote(
                price = o.getJSONArray("c").getString(0).toDouble(),
                bid = o.getJSONArray("b").getString(0).toDouble(),
                ask = o.getJSONArray("a").getString(0).toDouble(),
                ts = now,
            )
        }.toMap()
    }

    fun fetchCoinbase(coin: Coin): Quote {
        val o = JSONObject(get("$coinbaseBase/products/${coin.coinbasePair}/ticker"))
        return Quote(
            price = o.getString("price").toDouble(),
            bid = o.optString("bid").toDoubleOrNull(),
            ask = o.optString("ask").toDoubleOrNull(),
            ts = System.currentTimeMillis(),
        )
    }

    fun fetchBybit(coin: Coin): Quote {
        val j = JSONObject(get("$bybitBase/v5/market/tickers?category=spot&symbol=${coin.bybitSymbol}"))
        // A missing retCode counts as -1, so only an explicit 0 passes.
        if (j.optInt("retCode", -1) != 0) throw IOException("Bybit: ${j.optString("retMsg")}")
        // Only the first list entry is read, and an empty list throws.
        val o = j.getJSONObject("result").getJSONArray("list").getJSONObject(0)
        return Quote(
            price = o.getString("lastPrice").toDouble(),
            bid = o.getString("bid1Price").toDouble(),
            ask = o.getString("ask1Price").toDouble(),
            ts = System.currentTimeMillis(),
        )
    }

    /** Binance candles, oldest first; interval as Binance names it ("15m", "1h", "1d" …). */
    fun fetchKlines(coin: Coin, interval: String, limit: Int = 60): List<Candle> {
        val arr = JSONArray(get("$binanceBase/api/v3/klines?symbol=${coin.binanceSymbol}&interval=${enc(interval)}&limit=$limit"))
        return (0 until arr.length()).map {
            // Positions 0 to 5 of each Binance row are open time, open, high, low, close and
            // volume; any later columns are ignored.
            val k = arr.getJSONArray(it)
            Candle(k.getLong(0), k.getString(1).toDouble(), k.getString(2).toDouble(),
                k.getString(3).toDouble(), k.getString(4).toDouble(), k.getString(5).toDouble())
        }
    }

    /** USD → EUR factor, from Binance's EURUSDT price (USD per euro). */
    fun fetchEurRate(): Double {
        val price = JSONObject(get("$binanceBase/api/v3/ticker/price?symbol=EURUSDT")).getString("price")
        // The inverse turns USD per euro into euro per USD; for example, a price of 1.25 gives
        // 0.8.
        return 1.0 / price.toDouble()
    }
}
