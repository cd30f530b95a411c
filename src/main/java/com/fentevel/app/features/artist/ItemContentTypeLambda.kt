/*
 * Applies contentType to items[index]; an out-of-range index throws.
 */
package com.fentevel.app.features.artist

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
