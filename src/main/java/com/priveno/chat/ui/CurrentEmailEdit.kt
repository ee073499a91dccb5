/*
 * Holds an email and writes it under KEY_CURRENT_EMAIL into the mutable preferences it is given.
 */
package com.priveno.chat.ui

import androidx.datastore.preferences.core.MutablePreferences
import com.priveno.chat.data.api.KEY_CURRENT_EMAIL

class CurrentEmailEdit(
	private val email: String,
) {
	suspend fun edit(prefs: MutablePreferences) {
		prefs[KEY_CURRENT_EMAIL] = email
	}
}
