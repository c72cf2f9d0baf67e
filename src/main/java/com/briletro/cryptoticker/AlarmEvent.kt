/*
 * Records one alarm: coin, direction, percent move, price and timestamp.
 */
package com.briletro.cryptoticker

data class AlarmEvent(val coin: Coin, val up: Boolean, val movePct: Double, val price: Double, val ts: Long)
