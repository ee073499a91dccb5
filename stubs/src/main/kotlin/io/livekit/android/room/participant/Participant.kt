/*
 * Stand-in for the LiveKit Android SDK's participants (io.livekit.android.room.participant):
 * Participant, LocalParticipant and RemoteParticipant, with their published tracks (no media).
 */
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

open class Participant internal constructor(
    internal val publications: MutableMap<Track.Source, TrackPublication> = ConcurrentHashMap(),
) {
    @JvmInline value class Sid(val value: String)
    @JvmInline value class Identity(val value: String)

    var sid: Sid = Sid("PA_" + UUID.randomUUID().toString().replace("-", "").take(12))
        internal set
    var identity: Identity? = null
        internal set
    var name: String? = null
        internal set

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

class LocalParticipant internal constructor() : Participant() {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean =
        setSourceEnabled(Track.Source.MICROPHONE, enabled) { Track("microphone") }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean =
        setSourceEnabled(Track.Source.CAMERA, enabled) { LocalVideoTrack("camera") }

    /** Publishes a track for [source] when enabled, unpublishes it when not. */
    private fun setSourceEnabled(source: Track.Source, enabled: Boolean, newTrack: () -> Track): Boolean {
        if (enabled) publications.getOrPut(source) { TrackPublication(newTrack(), source) }
        else publications.remove(source)
        return true
    }
}

/** Another participant of the room, seeing [peer]'s publications as they change. */
class RemoteParticipant internal constructor(peer: LocalParticipant) : Participant(peer.publications) {
    init {
        sid = peer.sid
        identity = peer.identity
        name = peer.name
    }
}
