package com.priveno.chat

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.priveno.chat.data.api.ReForceClient
import com.priveno.chat.data.crypto.CryptoManager
import com.priveno.chat.data.db.AppDatabase
import com.priveno.chat.data.relay.AndroidBleTransport
import com.priveno.chat.data.relay.InMemoryRelayQueue
import com.priveno.chat.data.relay.InMemorySeenSet
import com.priveno.chat.data.relay.RelayFloodEngine
import com.priveno.chat.data.repository.AuthRepository
import com.priveno.chat.data.repository.CallRepository
import com.priveno.chat.data.repository.ChatRepository
import com.priveno.chat.data.repository.InviteRepository
import com.priveno.chat.data.repository.KeyRepository
import com.priveno.chat.data.repository.MessageRepository
import com.priveno.chat.data.snc.ClockSyncInterceptor
import com.priveno.chat.fcm.FCMSender
import com.priveno.chat.notifications.NotificationHelper
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import java.io.File
import java.util.UUID

/**
 * A second user of the same server, made of the app's own repositories wired by hand (its own
 * database and preferences), for the tests that need someone on the other side. [http] lets a test
 * hold or slow its requests.
 */
class Peer(
    val email: String = "peer-${UUID.randomUUID().toString().take(8)}@example.org",
    val password: String = "peer-pass-1",
    http: OkHttpClient = OkHttpClient(),
) {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    val db: AppDatabase = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    private val store = PreferenceDataStoreFactory.create { File(ctx.cacheDir, "peer-${UUID.randomUUID()}.preferences_pb") }
    val client = ReForceClient(store, http.newBuilder().addInterceptor(ClockSyncInterceptor()).build())
    val keys = KeyRepository(client, CryptoManager())
    val auth = AuthRepository(client, store, db.userDao())
    val chats = ChatRepository(client, db.chatDao(), db.userDao(), keys)
    val fcm = FCMSender(ctx, client)
    val invites = InviteRepository(client)
    val calls = CallRepository(client, fcm)
    val messages = MessageRepository(
        client, db.messageDao(), db.chatDao(), db.userDao(), keys, CryptoManager(), chats,
        NotificationHelper(ctx, store), fcm,
        RelayFloodEngine(AndroidBleTransport(ctx), InMemorySeenSet(), InMemoryRelayQueue()),
    )

    /** Registers (once) and signs in, with the key pair set up as the app does after sign-in. */
    fun signUp(): Peer = runBlocking {
        StandIns.server
        auth.register(email, email, password).getOrThrow()
        check(keys.initForUser(email, password)) { "keys of $email not ready" }
        this@Peer
    }
}
