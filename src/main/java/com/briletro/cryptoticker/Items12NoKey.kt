package com.briletro.cryptoticker

/**
 * Maps every item to null, whatever the item is.
 */
object Items12NoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
