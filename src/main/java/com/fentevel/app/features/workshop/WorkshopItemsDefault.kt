package com.fentevel.app.features.workshop

// Default content type for list items: none
private object WorkshopItemsDefault : (Any?) -> Nothing? {
    /**
     * Every item returns null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

internal val defaultItemContentType: (Any?) -> Nothing? = WorkshopItemsDefault
