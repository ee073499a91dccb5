/*
 * Sets up keys for a user through keyRepository.initForUser with the stored email and password.
 * Any Throwable is logged as a warning and swallowed, so run returns normally without the done
 * log.
 */
package com.priveno.chat.ui

import com.priveno.chat.util.Logger

class InitForUserTask(
	private val model: MainViewModel,
	private val email: String,
	private val password: String,
) {
	suspend fun run() {
		Logger.d("MainViewModel", "checkSession/initForUser: start for email=$email")
		try {
			model.keyRepository.initForUser(email, password)
		} catch (e: Throwable) {
			Logger.w("MainViewModel", "checkSession/initForUser: failed: $e")
			return
		}
		Logger.d("MainViewModel", "checkSession/initForUser: done")
	}
}
