/*
 * Content-type function returning null for every item, whatever it is.
 */
package com.briletro.cryptoticker

object TvItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
