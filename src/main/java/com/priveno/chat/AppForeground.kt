package com.priveno.chat

/** Whether a screen of the app is in the foreground (set by MainActivity in onResume/onPause). */
object AppForeground {
    @Volatile
    var isActive: Boolean = false
        private set

    fun setActive(active: Boolean) {
        isActive = active
    }
}
