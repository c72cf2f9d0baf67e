/*
 * Per-coin snapshot: averaged prices and 24-hour figures default to null, alongside per-exchange
 * quotes and a flash highlight with its end time and direction.
 */
package com.briletro.cryptoticker

data class CoinState(
    val avgPrice: Double? = null,
    val avgBid: Double? = null,
    val avgAsk: Double? = null,
    val spreadPct: Double? = null,
    val change24h: Double? = null,
    val high24h: Double? = null,
    val low24h: Double? = null,
    val movement: Double? = null,
    val windowSecs: Long = 0,
    val quotes: Map<Exchange, Quote> = emptyMap(),
    val flashUntil: Long = 0L,
    val flashUp: Boolean = true
)
