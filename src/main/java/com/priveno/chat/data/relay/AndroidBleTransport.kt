/*
 * Runs a Bluetooth LE relay transport that is a GATT server and a GATT client at the same time, so
 * nearby phones can both write messages to it and receive its messages. Peers found by scanning or
 * by connecting to the server are stored by device address and announced through one shared flow,
 * and `sendMessage` can only reach a peer already held in that map. An outbound send opens a fresh
 * client connection and moves through fixed callback steps: connect, MTU request, service
 * discovery, header write, then payload chunks, each waiting for the previous write to be
 * acknowledged. Inbound writes are reassembled per device address and passed to the registered
 * handler once the announced length has arrived.
 */
package com.priveno.chat.data.relay

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid

import com.priveno.chat.util.Logger

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Android [BleTransport] backed by the platform Bluetooth APIs. It runs both roles at once: a
 * [BluetoothGattServer] that receives relay messages written by nearby phones, and a
 * [BluetoothLeScanner] plus per-peer GATT client connections that deliver our own outbound messages.
 *
 * Peripheral mode needs a radio that supports LE advertising; where that is unavailable the inbound
 * half only logs an error and the rest keeps running.
 */
@Singleton
class AndroidBleTransport @Inject constructor(
    @ApplicationContext private val context: Context,
) : BleTransport {

    /**
     * A random UUID made once per instance, so it changes every time the process builds this
     * singleton and is not tied to the radio's address.
     */
    override val localPeerId: String = UUID.randomUUID().toString()

    private val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
    /**
     * Read again through the manager on each access, so it is null whenever the device has no
     * Bluetooth service.
     */
    private val adapter: BluetoothAdapter? get() = bluetoothManager?.adapter

    /**
     * With replay 0, a peer emitted while nobody collects is lost, and the dedup in `peerDevices`
     * means that peer is never announced again.
     */
    private val discoveredPeers = MutableSharedFlow<PeerHandle>(replay = 0, extraBufferCapacity = 64)
    /**
     * Keyed by device address, which doubles as the `PeerHandle` id; `putIfAbsent` on this map
     * decides whether a peer is new.
     */
    private val peerDevices = ConcurrentHashMap<String, BluetoothDevice>()
    private val gattConnections = ConcurrentHashMap<String, BluetoothGatt>()

    /** Reassembles header + chunked payload for inbound (peripheral-side) writes, keyed by device address. */
    private class IncomingTransfer(val header: RelayHeader, val expectedLength: Int) {
        // Collects the header-less payload bytes in the order the writes arrive, until its size
        // reaches `expectedLength`.
        val buffer = ByteArrayOutputStream()
    }
    /**
     * Holds at most one transfer per device address, so a new header from the same device replaces
     * any half-built transfer.
     */
    private val incoming = ConcurrentHashMap<String, IncomingTransfer>()

    /**
     * Stays null until `setOnMessageReceived` is called; a message that completes before then is
     * removed from `incoming` and dropped.
     */
    private var onMessageReceived: (suspend (RelayHeader, ByteArray) -> Unit)? = null

    private var gattServer: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null

    /**
     * Opens the GATT server before advertising, so a peer that connects after seeing the
     * advertisement finds the relay service in place. Each step logs its own failure and returns,
     * so the other steps still run.
     */
    fun start() {
        startGattServer()
        startAdvertising()
        startScanning()
    }

    /**
     * Each release is wrapped in `runCatching`, so one call that throws does not block the ones
     * after it. Clearing `incoming` discards any partial inbound transfers.
     */
    fun stop() {
        runCatching { scanner?.stopScan(scanCallback) }
        runCatching { advertiser?.stopAdvertising(advertiseCallback) }
        runCatching { gattServer?.close() }
        gattConnections.values.forEach { runCatching { it.close() } }
        gattConnections.clear()
        peerDevices.clear()
        incoming.clear()
    }

    /**
     * Returns the shared hot flow itself, so every collector sees only peers found after it starts
     * collecting.
     */
    override fun discoverPeers(): Flow<PeerHandle> = discoveredPeers

    /**
     * Resolves to false at once for an unknown peer id. Otherwise it suspends until the callback
     * chain below calls `finish`, and the result is true only after every write was acknowledged
     * with success.
     */
    override suspend fun sendMessage(peer: PeerHandle, header: RelayHeader, payload: ByteArray): Boolean {
        val device = peerDevices[peer.id] ?: return false
        return suspendCancellableCoroutine { continuation ->
            var settled = false
            // Stays at 23 until `onMtuChanged` reports the agreed value, giving 20-byte chunks if
            // no larger MTU is granted.
            var negotiatedMtu = DEFAULT_ATT_MTU
            // Start of the next payload slice; it only moves forward after the server acknowledges
            // a payload write.
            var chunkOffset = 0

            // The `settled` flag makes only the first call count. That matters because `finish`
            // itself disconnects, which fires the disconnect callback and calls `finish` again.
            // The `isActive` check skips resuming a continuation that has already been cancelled.
            fun finish(gatt: BluetoothGatt?, success: Boolean) {
                if (settled) return
                settled = true
                runCatching { gatt?.disconnect() }
                runCatching { gatt?.close() }
                if (continuation.isActive) continuation.resume(success)
            }

            // Each callback starts the next step, so the steps run strictly in order and only one
            // GATT operation is in flight at a time.
            val callback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED ->
                            gatt.requestMtu(REQUESTED_MTU)
                        // Covers both a failed connection and a link drop partway through a
                        // transfer. After a successful finish it does nothing, because the send is
                        // already settled.
                        BluetoothProfile.STATE_DISCONNECTED -> finish(gatt, success = false)
                    }
                }

                // The status is not checked here. Whatever MTU is reported becomes the chunk
                // basis, and discovery goes ahead.
                override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                    negotiatedMtu = mtu
                    gatt.discoverServices()
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    val service = gatt.getService(RelayBleUuids.SERVICE)
                    val headerCharacteristic = service?.getCharacteristic(RelayBleUuids.HEADER_CHARACTERISTIC)
                    if (status != BluetoothGatt.GATT_SUCCESS || service == null || headerCharacteristic == null) {
                        finish(gatt, success = false)
                        return
                    }
                    // Write the encoded header followed by the 4-byte big-endian payload length.
                    gatt.writeCharacteristicCompat(headerCharacteristic, header.encode() + writeUInt32BE(payload.size))
                }

                override fun onCharacteristicWrite(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int,
                ) {
                    // Any rejected write ends the whole send with false; the message is never
                    // retried from the point where it stopped.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        finish(gatt, success = false)
                        return
                    }
                    when (characteristic.uuid) {
                        RelayBleUuids.HEADER_CHARACTERISTIC -> {
                            if (payload.isEmpty()) {
                                finish(gatt, success = true)
                            } else {
                                // The first chunk starts at offset 0, because `chunkOffset` is
                                // only moved forward in the payload branch.
                                writeNextChunk(gatt, characteristic.service, payload, chunkOffset, negotiatedMtu)
                            }
                        }
                        RelayBleUuids.PAYLOAD_CHARACTERISTIC -> {
                            // Example: with an MTU of 517 each chunk is 514 bytes. A 1000-byte
                            // payload writes bytes 0 to 514, then 514 to 1000, after which the
                            // offset becomes 1028, which is at least 1000, so the send finishes
                            // with true.
                            chunkOffset += chunkSize(negotiatedMtu)
                            if (chunkOffset >= payload.size) {
                                finish(gatt, success = true)
                            } else {
                                writeNextChunk(gatt, characteristic.service, payload, chunkOffset, negotiatedMtu)
                            }
                        }
                    }
                }
            }

            // Passing false for auto-connect asks for a direct connection attempt now rather than
            // waiting in the background. The connection is not stored in `gattConnections`;
            // `finish` closes it.
            val gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            // If the caller is cancelled, the pending connection is torn down. Because the
            // continuation is no longer active, `finish` does not try to resume it.
            continuation.invokeOnCancellation { finish(gatt, success = false) }
        }
    }

    override fun setOnMessageReceived(handler: suspend (RelayHeader, ByteArray) -> Unit) {
        onMessageReceived = handler
    }

    // --- GATT server (peripheral / inbound) ------------------------------------------------

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED ->
                    if (peerDevices.putIfAbsent(device.address, device) == null) {
                        discoveredPeers.tryEmit(PeerHandle(device.address))
                    }
                // Drops any partial transfer from that device, so a reconnect must resend the
                // header before any chunks.
                BluetoothProfile.STATE_DISCONNECTED -> incoming.remove(device.address)
            }
        }

        // Each write's value is handled in arrival order. `offset` is only echoed back in the
        // response and is never used to position bytes.
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            when (characteristic.uuid) {
                RelayBleUuids.HEADER_CHARACTERISTIC -> handleHeaderWrite(device, value)
                RelayBleUuids.PAYLOAD_CHARACTERISTIC -> handlePayloadChunk(device, value)
            }
            // The response always reports success, even when the header was too short or could not
            // be decoded. The sender therefore cannot tell that its message was discarded.
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            }
        }
    }

    /**
     * The service has two write-only characteristics: one for header plus length, and one for
     * payload chunks. Both must exist for a client's `onServicesDiscovered` check to pass.
     */
    private fun startGattServer() {
        val server = bluetoothManager?.openGattServer(context, gattServerCallback)
        if (server == null) {
            Logger.e(TAG, "openGattServer returned null — BLE peripheral mode unavailable")
            return
        }
        val service = BluetoothGattService(RelayBleUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                RelayBleUuids.HEADER_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            ),
        )
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                RelayBleUuids.PAYLOAD_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            ),
        )
        server.addService(service)
        gattServer = server
    }

    private fun handleHeaderWrite(device: BluetoothDevice, value: ByteArray) {
        // Encoded header followed by the 4-byte big-endian payload length.
        if (value.size < 31) {
            Logger.w(TAG, "header write too short: ${value.size} bytes")
            return
        }
        // A header that fails to decode is dropped silently. Any transfer already open for this
        // device stays in place.
        val header = RelayHeader.decode(value) ?: return
        // The length is read right after the encoded header, at `RelayHeader.HEADER_SIZE`,
        // matching how the sender appends it.
        val expected = value.readUInt32BE(RelayHeader.HEADER_SIZE)
        incoming[device.address] = IncomingTransfer(header, expected)
        // An empty payload sends no chunk, so the message is complete with its header.
        if (expected == 0) handlePayloadChunk(device, ByteArray(0))
    }

    private fun handlePayloadChunk(device: BluetoothDevice, value: ByteArray) {
        val transfer = incoming[device.address] ?: run {
            Logger.w(TAG, "payload chunk with no preceding header from ${device.address}")
            return
        }
        // There is no upper bound here: a final chunk that overshoots `expectedLength` is kept in
        // full and delivered with the extra bytes.
        transfer.buffer.write(value)
        // Completion is by size alone. For example, with 1000 expected bytes, a 514-byte chunk
        // returns here, and the next 486 bytes bring the total to 1000 and fall through.
        if (transfer.buffer.size() < transfer.expectedLength) return

        // Full envelope reassembled; hand it to the handler on the IO dispatcher.
        incoming.remove(device.address)
        val payload = transfer.buffer.toByteArray()
        // Each message is handled in a new coroutine on the IO dispatcher, so this Bluetooth
        // callback thread is not blocked. Two messages may be processed at once or finish out of
        // order.
        onMessageReceived?.let { handler ->
            CoroutineScope(Dispatchers.IO).launch { handler(transfer.header, payload) }
        }
    }

    // --- Central mode (scan + outbound) ----------------------------------------------------

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Scan results repeat for the same device, and `putIfAbsent` lets only the first one
            // be emitted.
            if (peerDevices.putIfAbsent(device.address, device) == null) {
                discoveredPeers.tryEmit(PeerHandle(device.address))
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Logger.e(TAG, "scan failed: $errorCode")
        }
    }

    private fun startScanning() {
        val scanner = adapter?.bluetoothLeScanner ?: run {
            Logger.e(TAG, "no BluetoothLeScanner available")
            return
        }
        // The filter limits results to devices advertising the relay service UUID, which
        // `startAdvertising` puts in our own advertisement.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(RelayBleUuids.SERVICE)).build()
        // Low-power mode scans in sparse intervals, so peers may take longer to appear in exchange
        // for less battery drain.
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        this.scanner = scanner
    }

    // --- Advertising -----------------------------------------------------------------------

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Logger.e(TAG, "advertise failed: $errorCode")
        }
    }

    private fun startAdvertising() {
        val advertiser = adapter?.bluetoothLeAdvertiser ?: run {
            Logger.e(TAG, "no BluetoothLeAdvertiser available — peripheral mode unsupported on this device")
            return
        }
        // Connectable advertising is needed so scanning phones can open the GATT connection that
        // `sendMessage` relies on.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setConnectable(true)
            .build()
        // Only the service UUID is advertised; no peer id or message data is included.
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(RelayBleUuids.SERVICE))
            .build()
        advertiser.startAdvertising(settings, data, advertiseCallback)
        this.advertiser = advertiser
    }

    // --- Chunked write helpers -------------------------------------------------------------

    /** Writes the next `mtu - 3` byte slice of [payload] starting at [offset]. */
    private fun writeNextChunk(
        gatt: BluetoothGatt,
        service: BluetoothGattService,
        payload: ByteArray,
        offset: Int,
        mtu: Int,
    ) {
        // If the payload characteristic is missing, this returns without writing. No write
        // callback then follows, so the send stays pending until a disconnect or cancellation
        // calls `finish`.
        val characteristic = service.getCharacteristic(RelayBleUuids.PAYLOAD_CHARACTERISTIC) ?: return
        val size = chunkSize(mtu)
        // `minOf` shortens the last slice to what remains, so `copyOfRange` never reads past the
        // end of the payload.
        val end = minOf(offset + size, payload.size)
        gatt.writeCharacteristicCompat(characteristic, payload.copyOfRange(offset, end))
    }

    /**
     * The 3 bytes of ATT write overhead are subtracted from the MTU. The floor of 1 keeps
     * `chunkOffset` moving forward even if a reported MTU is 3 or lower.
     */
    private fun chunkSize(mtu: Int): Int = (mtu - ATT_HEADER_BYTES).coerceAtLeast(1)

    @Suppress("DEPRECATION")
    private fun BluetoothGatt.writeCharacteristicCompat(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        // From Android 13 the value is passed directly. Older releases need it set on the shared
        // characteristic object first. Default write type means a write with response, which is
        // what makes `onCharacteristicWrite` drive the next chunk.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            characteristic.value = value
            writeCharacteristic(characteristic)
        }
    }

    private companion object {
        const val TAG = "RelayBle"
        /**
         * 517 is the largest ATT MTU the Bluetooth LE spec allows; the peer may grant less.
         */
        const val REQUESTED_MTU = 517
        const val DEFAULT_ATT_MTU = 23
        const val ATT_HEADER_BYTES = 3
    }
}
