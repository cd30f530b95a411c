/*
 * Applies key to items[index], turning a list position into that item's key.
 */
package com.fentevel.app.features.artist

class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
