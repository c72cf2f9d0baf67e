/*
 * Maps a list index to the key of the item there.
 */
package com.briletro.cryptoticker

class TvItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
