package com.priveno.chat

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.util.Base64
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.priveno.chat.data.relay.PeerHandle
import com.priveno.chat.data.relay.RelayBleUuids
import com.priveno.chat.data.relay.RelayHeader
import com.priveno.chat.data.relay.RelayPriority
import com.priveno.chat.data.relay.chatIdToRelayDestinationId
import com.priveno.chat.data.relay.msgIdToRelayUuid
import com.priveno.chat.data.relay.readUInt32BE
import com.priveno.chat.data.relay.toRelayBytes
import com.priveno.chat.data.relay.toRelayHex
import com.priveno.chat.data.relay.writeUInt32BE
import com.priveno.chat.service.RelayBleService
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/**
 * The BLE mesh relay, with Robolectric's Bluetooth shadows as the host. Its GATT shadows carry the app's client
 * side (connect, MTU, service discovery, chunked writes) but join no client to a server, so the test
 * plays the other phones: it answers the app's connections with a phone's relay service and reads
 * what the app wrote there, and it writes envelopes into the app's GATT server through
 * ShadowBluetoothGattServer, as a phone's writes arrive. The service's 30 s maintenance tick is not
 * waited for: the test runs the tick's steps on the service's own objects.
 */
@RunWith(RobolectricTestRunner::class)
class RelayJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var service: ServiceController<RelayBleService>
    private val taken = mutableMapOf<String, Int>()

    @Before fun host() {
        StandIns.server
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    }

    @After fun stop() { if (::service.isInitialized) service.destroy() }

    @Test fun bleMeshRelay() {
        val me = Peer().signUp()
        val friend = Peer().signUp()
        val dm = runBlocking {
            friend.chats.createDirectChat(me.email).getOrThrow().also {
                friend.keys.ensureEncryptionSetup(it.id, friend.email, listOf(friend.email, me.email))
            }
        }
        // Signed in with the keys set up, and the DM synced into the local database (a message is
        // kept there before it is fed to the relay).
        val activity = compose.startSignedIn(me)
        compose.waitFor(hasText(friend.email))

        // Signed in, onResume starts the relay as a foreground service, which starts its transport.
        activity.pause().resume()
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == RelayBleService::class.java.name }
        service = Robolectric.buildService(RelayBleService::class.java, intent).create().startCommand(0, 1)
        val svc = service.get()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        val transport = svc.bleTransport
        val gattServer = ReflectionHelpers.getField<BluetoothGattServer>(transport, "gattServer")
        val scanner = ReflectionHelpers.getField<BluetoothLeScanner>(transport, "scanner")
        assertNotNull(gattServer)
        val scan: ScanCallback = shadowOf(scanner).scanCallbacks.single()
        val peers = transport.discoverPeers() as MutableSharedFlow<PeerHandle>
        compose.waitUntil(10_000) { peers.subscriptionCount.value > 0 }

        // A recent message (sent in the chat) is queued, encrypted, by the tick's feed...
        runBlocking { svc.messageRepository.sendMessage(dm.id, me.email, "over the mesh") }
        runBlocking { svc.messageRepository.feedRecentMessagesToRelay(withinMs = 7L * 24 * 60 * 60 * 1000) }
        val own = runBlocking { svc.relayQueue.allMessages() }.single()
        val ownJson = JSONObject(String(own.payload))
        assertArrayEquals(msgIdToRelayUuid(ownJson.getString("id")), own.header.msgUuid)
        assertArrayEquals(chatIdToRelayDestinationId(dm.id), own.header.destinationId)
        assertEquals(RelayHeader.DEFAULT_TTL, own.header.ttl)
        assertFalse(own.payload.toString(Charsets.UTF_8).contains("over the mesh"))
        val ownHex = own.header.msgUuid.toRelayHex()

        // ...and sent to a phone that connects to the app's GATT server.
        val phone1 = ShadowBluetoothDevice.newInstance("02:00:00:00:00:01")
        shadowOf(gattServer).notifyConnection(phone1)
        val (toPhone1, bytesToPhone1) = receiveOn(phone1)
        assertEquals(own.header, toPhone1)
        assertArrayEquals(own.payload, bytesToPhone1)

        // That phone writes an envelope of its own (header + length, then two chunks): stored with
        // one TTL less, marked seen.
        val far = RelayHeader(chatIdToRelayDestinationId("far-chat"), UUID.randomUUID().toRelayBytes(), 5, RelayPriority.MEDIA, 1_700_000_000L)
        val farHex = far.msgUuid.toRelayHex()
        val farBody = ByteArray(300) { it.toByte() }
        write(gattServer, phone1, RelayBleUuids.HEADER_CHARACTERISTIC, far.encode() + writeUInt32BE(farBody.size))
        write(gattServer, phone1, RelayBleUuids.PAYLOAD_CHARACTERISTIC, farBody.copyOfRange(0, 200))
        write(gattServer, phone1, RelayBleUuids.PAYLOAD_CHARACTERISTIC, farBody.copyOfRange(200, 300))
        compose.waitUntil(10_000) { queued(svc, farHex)?.header?.ttl == 4 }
        assertArrayEquals(farBody, queued(svc, farHex)!!.payload)
        assertTrue(runBlocking { svc.seenSet.hasSeen(farHex) })
        // A second copy (another route, another TTL) is not taken: the transport hands it to the engine.
        runBlocking { svc.relayFloodEngine.onMessageReceived(far.copy(ttl = 9), byteArrayOf(1)) }
        assertEquals(4, queued(svc, farHex)!!.header.ttl)
        assertArrayEquals(farBody, queued(svc, farHex)!!.payload)

        // A phone found by the scan gets both envelopes; the relayed one flooded on with TTL 4.
        val phone2 = ShadowBluetoothDevice.newInstance("02:00:00:00:00:02")
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(phone2, null, -60, 0L))
        val toPhone2 = List(2) { receiveOn(phone2) }.associateBy { it.first.msgUuid.toRelayHex() }
        assertEquals(far.copy(ttl = 4), toPhone2.getValue(farHex).first)
        assertArrayEquals(farBody, toPhone2.getValue(farHex).second)
        assertEquals(RelayHeader.DEFAULT_TTL, toPhone2.getValue(ownHex).first.ttl)

        // Uploaded once through relay:submit, even when the envelope comes again after the upload.
        runBlocking { svc.relayUploadRepository.flushQueueToServer() }
        runBlocking { svc.relayFloodEngine.onMessageReceived(far, farBody) }
        runBlocking { svc.relayUploadRepository.flushQueueToServer() }
        val uploads = StandIns.server.relaySubmissions.filter { it["msgUuid"] == farHex }
        assertEquals(1, uploads.size)
        assertEquals(4, uploads[0]["ttl"])
        assertEquals(far.destinationId.toRelayHex(), uploads[0]["destinationId"])
        assertArrayEquals(farBody, Base64.decode(uploads[0]["payload"] as String, Base64.NO_WRAP))
        assertEquals(me.email, uploads[0]["from"])
        assertTrue(runBlocking { svc.relayQueue.allMessages() }.isEmpty())

        // The tick prunes what the queue policy calls expired (older than 7 days), and keeps the rest.
        val now = System.currentTimeMillis()
        val old = far.copy(msgUuid = UUID.randomUUID().toRelayBytes())
        val fresh = far.copy(msgUuid = UUID.randomUUID().toRelayBytes())
        runBlocking {
            svc.relayQueue.enqueue(old, farBody, now - 8L * 24 * 60 * 60 * 1000)
            svc.seenSet.markSeen(old.msgUuid.toRelayHex(), now - 8L * 24 * 60 * 60 * 1000)
            svc.relayQueue.enqueue(fresh, farBody, now)
            svc.relayQueue.pruneExpired(now)
            svc.seenSet.pruneExpired(now)
            assertEquals(listOf(fresh), svc.relayQueue.allMessages().map { it.header })
            assertFalse(svc.seenSet.hasSeen(old.msgUuid.toRelayHex()))
        }

        // Stopped, the relay no longer floods to the phones it finds; started again, it does.
        service.destroy()
        compose.waitUntil(10_000) { peers.subscriptionCount.value == 0 }
        service = Robolectric.buildService(RelayBleService::class.java, intent).create().startCommand(0, 1)
        compose.waitUntil(10_000) { peers.subscriptionCount.value > 0 }
    }

    private fun queued(svc: RelayBleService, hex: String) =
        runBlocking { svc.relayQueue.allMessages() }.firstOrNull { it.header.msgUuid.toRelayHex() == hex }

    /** A phone writing to the app's relay service, as the platform delivers each write request. */
    private fun write(server: BluetoothGattServer, from: BluetoothDevice, uuid: UUID, value: ByteArray) {
        val characteristic = BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        shadowOf(server).notifyOnCharacteristicWriteRequest(from, 1, characteristic, false, true, 0, value)
    }

    /**
     * Waits for the app's next GATT connection to [device], lets it connect to the phone's relay
     * service and returns the envelope written there (header + length, then the payload chunk).
     */
    private fun receiveOn(device: BluetoothDevice): Pair<RelayHeader, ByteArray> {
        val n = taken.getOrDefault(device.address, 0)
        taken[device.address] = n + 1
        val gatts = shadowOf(device).bluetoothGatts
        compose.waitUntil(10_000) { gatts.size > n && shadowOf(gatts[n]).gattCallback != null }
        val gatt = gatts[n]
        val relay = BluetoothGattService(RelayBleUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        listOf(RelayBleUuids.HEADER_CHARACTERISTIC, RelayBleUuids.PAYLOAD_CHARACTERISTIC).forEach {
            relay.addCharacteristic(BluetoothGattCharacteristic(it, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
        shadowOf(gatt).addDiscoverableService(relay)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertTrue(shadowOf(gatt).isClosed)
        val head = relay.getCharacteristic(RelayBleUuids.HEADER_CHARACTERISTIC).value
        val body = relay.getCharacteristic(RelayBleUuids.PAYLOAD_CHARACTERISTIC).value
        assertEquals(body.size, head.readUInt32BE(RelayHeader.HEADER_SIZE))
        return RelayHeader.decode(head)!! to body
    }
}
