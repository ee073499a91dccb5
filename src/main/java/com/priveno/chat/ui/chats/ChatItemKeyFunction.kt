/*
 * Turns an item-based key lambda into index-based use; index must lie within items.
 */
package com.priveno.chat.ui.chats

@Suppress("FunctionName")
class ChatItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
