/*
 * Turns a list index into its coin, then returns the content type for that coin.
 */
package com.briletro.cryptoticker

class CoinPickerItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Coin>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
