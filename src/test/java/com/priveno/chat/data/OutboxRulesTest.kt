package com.priveno.chat.data

import com.priveno.chat.Peer
import com.priveno.chat.StandIns
import com.priveno.chat.data.model.MessageStatus
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What retry rests on: a message changed before the server has it goes out as it was
 * changed — edited while failed or while still on its way, deleted before it was ever sent.
 */
@RunWith(RobolectricTestRunner::class)
class OutboxRulesTest {
    @After fun online() { System.setProperty("priveno.hosts", StandIns.server.baseUrl) }

    @Test fun changesToUnsentMessagesGoOutAsChanged() = runBlocking {
        // My phone's first message write is held on its way until let go.
        val held = CountDownLatch(1)
        val letGo = CountDownLatch(1)
        val slow = OkHttpClient.Builder().addInterceptor { chain ->
            val body = Buffer().also { chain.request().body?.writeTo(it) }.readUtf8()
            if ("setVariable" in body && "msgs_" in body && held.count > 0) { held.countDown(); letGo.await(10, TimeUnit.SECONDS) }
            chain.proceed(chain.request())
        }.build()
        val me = Peer(http = slow).signUp()
        val peer = Peer().signUp()
        val dm = peer.chats.createDirectChat(me.email).getOrThrow()
        peer.keys.ensureEncryptionSetup(dm.id, peer.email, listOf(peer.email, me.email))
        me.chats.syncChats().getOrThrow()
        val mine = me.db.messageDao()

        // Edited while still being sent
        val sending = async(Dispatchers.IO) { me.messages.sendMessage(dm.id, me.email, "on its way") }
        held.await(10, TimeUnit.SECONDS)
        me.messages.editMessage(dm.id, mine.getByChat(dm.id).single(), "on its way, edited")
        letGo.countDown()
        sending.await()

        // Failed while the server can't be reached: one edited, one deleted
        System.setProperty("priveno.hosts", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        me.messages.sendMessage(dm.id, me.email, "draft")
        me.messages.sendMessage(dm.id, me.email, "oops")
        val (_, draft, oops) = mine.getByChat(dm.id)
        assertEquals(listOf(MessageStatus.FAILED, MessageStatus.FAILED), listOf(draft.status, oops.status))
        me.messages.editMessage(dm.id, draft, "draft v2")
        me.messages.deleteMessage(dm.id, oops)
        System.setProperty("priveno.hosts", StandIns.server.baseUrl)

        // The sync service's outbox flush
        me.messages.flushOutbox(me.email)
        peer.messages.syncMessages(dm.id, forceRefresh = true)
        assertEquals(listOf("on its way, edited", "draft v2"), peer.db.messageDao().getByChat(dm.id).map { it.text })
    }
}
