/*
 * Content-type function that ignores its item and always returns null.
 */
package com.fentevel.app.features.artist

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
