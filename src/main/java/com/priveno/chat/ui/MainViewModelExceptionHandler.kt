/*
 * Logs any uncaught coroutine exception, with its throwable, under the MainViewModel tag; the
 * caller supplies the context key.
 */
package com.priveno.chat.ui

import com.priveno.chat.util.Logger

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

private const val TAG = "MainViewModel"

/**
 * Last-resort exception handler for [MainViewModel]'s viewModelScope.
 * It logs any uncaught coroutine exception.
 */
class MainViewModelExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only logs; it does not rethrow or restart the failed coroutine.
        Logger.e(TAG, "viewModelScope uncaught: $exception", exception)
    }
}
