/*
 * Stand-in for the LiveKit Android SDK's Room (io.livekit.android.room.Room). connect() reads the
 * room name and identity out of the token the stand-in server issues (base64 JSON {room, identity,
 * exp}, possibly followed by ".signature"; nothing is verified) and joins an in-process registry of
 * rooms, so two participants in one process who join the same room name see each other. No media.
 */
package io.livekit.android.room

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.util.Base64
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

class Room internal constructor() {
    private val _events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RoomEvent> = _events.asSharedFlow()

    val localParticipant = LocalParticipant()

    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(Rooms) { remotes.toMap() }

    /** Name of the room joined, null while not connected. */
    internal var roomName: String? = null

    suspend fun connect(url: String, token: String) {
        val claims = token.split('.').firstNotNullOf { part ->
            runCatching {
                JSONObject(String(Base64.getDecoder().decode(part.replace('-', '+').replace('_', '/'))))
            }.getOrNull()?.takeIf { it.has("room") && it.has("identity") }
        }
        localParticipant.identity = Participant.Identity(claims.getString("identity"))
        Rooms.join(claims.getString("room"), this)
    }

    fun disconnect() {
        if (Rooms.leave(this)) _events.tryEmit(RoomEvent.Disconnected(this, null))
    }

    fun release() = disconnect()

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) = viewRenderer.init()

    internal fun addRemote(peer: LocalParticipant, announce: Boolean) {
        val remote = RemoteParticipant(peer)
        remotes[peer.identity!!] = remote
        if (announce) _events.tryEmit(RoomEvent.ParticipantConnected(this, remote))
    }

    internal fun removeRemote(peer: LocalParticipant) {
        remotes.remove(peer.identity)?.let { _events.tryEmit(RoomEvent.ParticipantDisconnected(this, it)) }
    }

    internal fun clearRemotes() = remotes.clear()
}

/** The rooms joined in this process, by name: what the SFU would hold. */
internal object Rooms {
    private val byName = HashMap<String, MutableList<Room>>()

    @Synchronized
    fun join(name: String, room: Room) {
        leave(room)
        val present = byName.getOrPut(name) { mutableListOf() }
        // Those already there learn of the newcomer; the newcomer finds them listed, as after a join.
        for (peer in present.toList()) {
            peer.addRemote(room.localParticipant, announce = true)
            room.addRemote(peer.localParticipant, announce = false)
        }
        present += room
        room.roomName = name
    }

    /** False when [room] was not in any room. */
    @Synchronized
    fun leave(room: Room): Boolean {
        val name = room.roomName ?: return false
        room.roomName = null
        val present = byName.getValue(name)
        present -= room
        if (present.isEmpty()) byName -= name
        for (peer in present.toList()) peer.removeRemote(room.localParticipant)
        room.clearRemotes()
        return true
    }
}
