/*
 * Exposes the notification-sound preference and an update-ready signal to the settings screen as
 * StateFlows, and writes the preference back to DataStore. Both flows are shared in viewModelScope
 * and stop collecting upstream five seconds after the last subscriber leaves, so they survive
 * brief gaps such as a screen rotation.
 */
package com.priveno.chat.ui.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priveno.chat.data.repository.UpdateRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val dataStore: DataStore<Preferences>,
    updateRepository: UpdateRepository
) : ViewModel() {

    /**
     * A missing key reads as true, the same as the initial value, so sound stays on until the user
     * turns it off.
     */
    val notifSoundEnabled: StateFlow<Boolean> =
        dataStore.data
            .map { prefs -> prefs[KEY_NOTIF_SOUND] ?: true }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    val updateReady: StateFlow<Boolean> =
        updateRepository.updateReady
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    fun setNotifSoundEnabled(enabled: Boolean) {
        viewModelScope.launch {
            dataStore.edit { prefs -> prefs[KEY_NOTIF_SOUND] = enabled }
        }
    }
}

val KEY_NOTIF_SOUND: Preferences.Key<Boolean> = booleanPreferencesKey("notif_sound")
