/*
 * Stand-in for the LiveKit Android SDK's room events (io.livekit.android.events.RoomEvent): the
 * ones the call screen reacts to.
 */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant

sealed class RoomEvent(val room: Room) {
    /** Someone joined after this room connected. */
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)

    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)

    /** This room left its session. */
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
}
