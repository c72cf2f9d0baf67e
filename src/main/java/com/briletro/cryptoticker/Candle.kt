/*
 * One price bar: open, high, low, close and volume at a time.
 */
package com.briletro.cryptoticker

data class Candle(
    val time: Long,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volume: Double
)
