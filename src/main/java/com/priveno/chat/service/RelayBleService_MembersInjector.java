/*
 * Fills the six relay-related fields of a RelayBleService: BLE transport, flood engine, relay
 * queue, seen set, relay upload repository and message repository. One provider per field is
 * captured when the injector is built. Every injectMembers call pulls a value from each provider
 * in a fixed order and hands it to a matching static setter. Each setter is a bare field write on
 * the service, and any of them can be used alone to set one dependency. Nothing is cached here, so
 * sharing of a transport or queue between services follows only from how each provider is scoped.
 */
package com.priveno.chat.service;

import com.priveno.chat.data.relay.AndroidBleTransport;
import com.priveno.chat.data.relay.RelayFloodEngine;
import com.priveno.chat.data.relay.RoomRelayQueue;
import com.priveno.chat.data.relay.SeenSet;
import com.priveno.chat.data.repository.MessageRepository;
import com.priveno.chat.data.repository.RelayUploadRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Each provider field is final and assigned once in the constructor, so one injector always draws
 * from the same six sources.
 */
public final class RelayBleService_MembersInjector implements MembersInjector<RelayBleService> {
  private final Provider<AndroidBleTransport> bleTransportProvider;

  private final Provider<RelayFloodEngine> relayFloodEngineProvider;

  private final Provider<RoomRelayQueue> relayQueueProvider;

  private final Provider<SeenSet> seenSetProvider;

  private final Provider<RelayUploadRepository> relayUploadRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  /**
   * The six parameters are positional, and create forwards them in the same order; reordering one
   * list without the other would still compile wherever the type arguments differ, but not for any
   * two of the same type.
   */
  public RelayBleService_MembersInjector(Provider<AndroidBleTransport> bleTransportProvider,
      Provider<RelayFloodEngine> relayFloodEngineProvider,
      Provider<RoomRelayQueue> relayQueueProvider, Provider<SeenSet> seenSetProvider,
      Provider<RelayUploadRepository> relayUploadRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    this.bleTransportProvider = bleTransportProvider;
    this.relayFloodEngineProvider = relayFloodEngineProvider;
    this.relayQueueProvider = relayQueueProvider;
    this.seenSetProvider = seenSetProvider;
    this.relayUploadRepositoryProvider = relayUploadRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
  }

  public static MembersInjector<RelayBleService> create(
      Provider<AndroidBleTransport> bleTransportProvider,
      Provider<RelayFloodEngine> relayFloodEngineProvider,
      Provider<RoomRelayQueue> relayQueueProvider, Provider<SeenSet> seenSetProvider,
      Provider<RelayUploadRepository> relayUploadRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    return new RelayBleService_MembersInjector(bleTransportProvider, relayFloodEngineProvider, relayQueueProvider, seenSetProvider, relayUploadRepositoryProvider, messageRepositoryProvider);
  }

  @Override
  public void injectMembers(RelayBleService instance) {
    // Fields are written strictly in this order: transport, flood engine, queue, seen set, upload
    // repository, message repository. If, for example, the seen set provider throws, the first
    // three fields are already set and the last three stay as they were.
    injectBleTransport(instance, bleTransportProvider.get());
    injectRelayFloodEngine(instance, relayFloodEngineProvider.get());
    injectRelayQueue(instance, relayQueueProvider.get());
    injectSeenSet(instance, seenSetProvider.get());
    injectRelayUploadRepository(instance, relayUploadRepositoryProvider.get());
    injectMessageRepository(instance, messageRepositoryProvider.get());
  }

  /**
   * Each setter assigns the field with no check, so a null argument leaves the field null.
   */
  public static void injectBleTransport(RelayBleService instance, AndroidBleTransport bleTransport) {
    instance.bleTransport = bleTransport;
  }

  public static void injectRelayFloodEngine(RelayBleService instance,
      RelayFloodEngine relayFloodEngine) {
    instance.relayFloodEngine = relayFloodEngine;
  }

  public static void injectRelayQueue(RelayBleService instance, RoomRelayQueue relayQueue) {
    instance.relayQueue = relayQueue;
  }

  public static void injectSeenSet(RelayBleService instance, SeenSet seenSet) {
    instance.seenSet = seenSet;
  }

  public static void injectRelayUploadRepository(RelayBleService instance,
      RelayUploadRepository relayUploadRepository) {
    instance.relayUploadRepository = relayUploadRepository;
  }

  public static void injectMessageRepository(RelayBleService instance,
      MessageRepository messageRepository) {
    instance.messageRepository = messageRepository;
  }
}
