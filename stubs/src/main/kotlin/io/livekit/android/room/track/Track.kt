/*
 * Stand-in for the LiveKit Android SDK's tracks (io.livekit.android.room.track): Track, VideoTrack,
 * LocalVideoTrack (front/back camera switch) and TrackPublication. No media flows.
 */
package io.livekit.android.room.track

import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * Renderers are only listed and never get frames, and switchCamera only flips options.position,
 * unlike LiveKit's tracks, which render video and switch cameras.
 */
open class Track internal constructor(val name: String) {
    enum class Source { CAMERA, MICROPHONE }
}

open class VideoTrack internal constructor(name: String) : Track(name) {
    private val renderers = CopyOnWriteArrayList<SurfaceViewRenderer>()

    fun addRenderer(renderer: SurfaceViewRenderer) { renderers += renderer }

    fun removeRenderer(renderer: SurfaceViewRenderer) { renderers -= renderer }
}

enum class CameraPosition { FRONT, BACK }

data class LocalVideoTrackOptions(val position: CameraPosition? = CameraPosition.FRONT)

class LocalVideoTrack internal constructor(name: String) : VideoTrack(name) {
    var options = LocalVideoTrackOptions()
        private set

    fun switchCamera() {
        options = options.copy(
            position = if (options.position == CameraPosition.BACK) CameraPosition.FRONT else CameraPosition.BACK
        )
    }
}

class TrackPublication internal constructor(val track: Track?, val source: Track.Source)
