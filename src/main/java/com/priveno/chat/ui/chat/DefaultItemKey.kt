package com.priveno.chat.ui.chat

// Default content type for lazy list items: none.
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
