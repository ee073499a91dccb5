/*
 * Stand-in for the LiveKit Android SDK's entry point (io.livekit.android.LiveKit). The SFU server
 * and WebRTC's native media can't be had here: rooms of this stand-in meet inside one process and
 * carry no media.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** A new, unconnected room. */
    fun create(appContext: Context): Room = Room()
}
