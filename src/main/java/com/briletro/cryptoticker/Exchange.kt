/*
 * The four price sources; CompactFooter counts the entries as the total of reachable exchanges.
 */
package com.briletro.cryptoticker

enum class Exchange { BINANCE, KRAKEN, COINBASE, BYBIT }
