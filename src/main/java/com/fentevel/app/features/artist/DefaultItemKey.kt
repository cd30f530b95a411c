package com.fentevel.app.features.artist

/**
 * Returns null for every item, whatever the item is.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
