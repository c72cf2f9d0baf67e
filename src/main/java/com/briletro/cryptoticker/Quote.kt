/*
 * Price snapshot in which only price and ts are required; every other field defaults to null.
 */
package com.briletro.cryptoticker

data class Quote(
    val price: Double,
    val bid: Double? = null,
    val ask: Double? = null,
    val changePct24h: Double? = null,
    val high24h: Double? = null,
    val low24h: Double? = null,
    val ts: Long,
)
