package com.priveno.chat.ui

import androidx.datastore.preferences.core.MutablePreferences

import com.priveno.chat.data.api.KEY_CURRENT_EMAIL
import com.priveno.chat.data.api.KEY_SESSION

/**
 * Clears the session-related preferences when the session expires.
 */
internal fun MutablePreferences.clearSession() {
    // Only these two keys are removed; other preferences stay.
    remove(KEY_SESSION)
    remove(KEY_CURRENT_EMAIL)
}
