package com.priveno.chat.di

import com.priveno.chat.data.relay.AndroidBleTransport
import com.priveno.chat.data.relay.BleTransport
import com.priveno.chat.data.relay.RelayQueue
import com.priveno.chat.data.relay.RoomRelayQueue
import com.priveno.chat.data.relay.RoomSeenSet
import com.priveno.chat.data.relay.SeenSet
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** One transport, one queue and one seen set for the service, the flood engine and the uploader. */
@Module
@InstallIn(SingletonComponent::class)
abstract class RelayModule {
    @Binds abstract fun bindBleTransport(impl: AndroidBleTransport): BleTransport
    @Binds abstract fun bindSeenSet(impl: RoomSeenSet): SeenSet
    @Binds abstract fun bindRelayQueue(impl: RoomRelayQueue): RelayQueue
}
