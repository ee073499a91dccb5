/*
 * Key function that ignores its item and always returns null.
 */
package com.priveno.chat.ui.chats

@Suppress("FunctionName")
object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
