package com.briletro.cryptoticker

import androidx.compose.runtime.MutableState

/** Loads the chart candles for the selected interval; returns null if the request fails. */
suspend fun chartKlinesFetch(coin: Coin, interval: MutableState<String>): List<Candle>? = try {
    // Reads the interval at call time, so changing it needs another call.
    ExchangeApis.fetchKlines(coin, interval.value)
} catch (_: Throwable) { null }
