@file:JvmName("SettingsViewModelKt")

package com.priveno.chat.ui.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey

/**
 * Renaming "notif_sound" orphans stored values; users fall back to the true default.
 */
val KEY_NOTIF_SOUND: Preferences.Key<Boolean> = booleanPreferencesKey("notif_sound")
