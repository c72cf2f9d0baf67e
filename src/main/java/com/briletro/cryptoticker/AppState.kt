/*
 * Holds app-wide state; by default every Coin maps to a fresh CoinState.
 */
package com.briletro.cryptoticker

data class AppState(
    val coins: Map<Coin, CoinState> = Coin.entries.associateWith { CoinState() },
    val reachable: Int = 0,
    val alarmLog: List<AlarmEvent> = emptyList(),
    val lastUpdate: Long = 0L
)
