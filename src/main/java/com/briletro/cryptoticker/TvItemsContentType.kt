/*
 * Turns a list index into the content type of the item there.
 */
package com.briletro.cryptoticker

class TvItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
