/*
 * Fixed UUIDs for one service and two characteristics, one for headers and one for payloads,
 * differing only in the final digit.
 */
package com.priveno.chat.data.relay

import java.util.UUID

/** BLE relay service and characteristic UUIDs. */
object RelayBleUuids {
    val SERVICE: UUID = UUID.fromString("8f3b6a10-8e23-4a3a-9c41-2f6f6b6d9a01")
    val HEADER_CHARACTERISTIC: UUID = UUID.fromString("8f3b6a10-8e23-4a3a-9c41-2f6f6b6d9a02")
    val PAYLOAD_CHARACTERISTIC: UUID = UUID.fromString("8f3b6a10-8e23-4a3a-9c41-2f6f6b6d9a03")
}
