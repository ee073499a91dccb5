/*
 * Implements the ChatSyncWorker assisted factory by passing the runtime Context and
 * WorkerParameters to ChatSyncWorker_Factory.get, which adds the injected dependencies. Both
 * static methods wrap one new implementation in InstanceFactory, so the returned provider always
 * hands back that same object.
 */
package com.priveno.chat.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ChatSyncWorker_AssistedFactory_Impl implements ChatSyncWorker_AssistedFactory {
  private final ChatSyncWorker_Factory delegateFactory;

  ChatSyncWorker_AssistedFactory_Impl(ChatSyncWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ChatSyncWorker create(Context context, WorkerParameters params) {
    // Every call builds a new worker; only the delegate factory is shared.
    return delegateFactory.get(context, params);
  }

  public static Provider<ChatSyncWorker_AssistedFactory> create(
      ChatSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ChatSyncWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same result as create above, typed as dagger.internal.Provider instead of
   * javax.inject.Provider.
   */
  public static dagger.internal.Provider<ChatSyncWorker_AssistedFactory> createFactoryProvider(
      ChatSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ChatSyncWorker_AssistedFactory_Impl(delegateFactory));
  }
}
