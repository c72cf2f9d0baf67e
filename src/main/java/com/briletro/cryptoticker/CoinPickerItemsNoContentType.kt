package com.briletro.cryptoticker

/** Default content type for list items: none. */
object CoinPickerItemsNoContentType : (Any?) -> Any? {
    /**
     * Ignores the item; every coin maps to the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
