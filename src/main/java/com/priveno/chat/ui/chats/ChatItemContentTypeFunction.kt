/*
 * Turns an item-based content-type lambda into an index-based one by reading items[index].
 */
package com.priveno.chat.ui.chats

@Suppress("FunctionName")
class ChatItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
