/*
 * Content-type function returning null for every item, whatever it is.
 */
package com.briletro.cryptoticker

object DetailItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
