package com.priveno.chat.ui

/**
 * Same tag as the extension files, so all MainViewModel logs filter together.
 */
private const val TAG = "MainViewModel"
