/*
 * Stand-in for WebRTC's SurfaceViewRenderer as the LiveKit Android SDK ships it
 * (livekit.org.webrtc): the view a video track renders into. No frames ever arrive here.
 */
package livekit.org.webrtc

import android.content.Context
import android.view.SurfaceView

class SurfaceViewRenderer(context: Context) : SurfaceView(context) {
    private var initialized = false
    private var mirrored = false

    /** Done by Room.initVideoRenderer before tracks are added. */
    internal fun init() { initialized = true }

    fun setMirror(mirror: Boolean) { mirrored = mirror }

    fun release() { initialized = false }
}
