/*
 * Turns a list index into its coin and returns that coin's key.
 */
package com.briletro.cryptoticker

class CoinPickerItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Coin>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
