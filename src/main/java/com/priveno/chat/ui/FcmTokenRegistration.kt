/*
 * Registers the token through the model's fcmSender. Any Throwable is logged as a warning and
 * swallowed, so run returns normally without the done log.
 */
package com.priveno.chat.ui

import com.priveno.chat.util.Logger

class FcmTokenRegistration(
	private val model: MainViewModel,
) {
	suspend fun run() {
		Logger.d("MainViewModel", "checkSession/FCM: registerToken start")
		try {
			model.fcmSender.registerToken()
		} catch (e: Throwable) {
			Logger.w("MainViewModel", "checkSession/FCM: registerToken failed: $e")
			return
		}
		Logger.d("MainViewModel", "checkSession/FCM: registerToken done")
	}
}
