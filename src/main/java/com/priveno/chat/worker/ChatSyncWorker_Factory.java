/*
 * Creates ChatSyncWorker by combining two values known only at run time, the Context and
 * WorkerParameters, with a SyncRepository and SyncManager drawn from providers. Because get needs
 * those runtime arguments, this class is not a Dagger Factory. It is reached through
 * ChatSyncWorker_AssistedFactory_Impl.
 */
package com.priveno.chat.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.priveno.chat.data.repository.SyncRepository;
import com.priveno.chat.data.sync.SyncManager;

import javax.inject.Provider;

public final class ChatSyncWorker_Factory {
  private final Provider<SyncRepository> syncRepositoryProvider;

  private final Provider<SyncManager> syncManagerProvider;

  public ChatSyncWorker_Factory(Provider<SyncRepository> syncRepositoryProvider,
      Provider<SyncManager> syncManagerProvider) {
    this.syncRepositoryProvider = syncRepositoryProvider;
    this.syncManagerProvider = syncManagerProvider;
  }

  /**
   * Resolves both providers on every call, then builds a new worker; arguments keep the order the
   * worker constructor expects.
   */
  public ChatSyncWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, syncRepositoryProvider.get(), syncManagerProvider.get());
  }

  public static ChatSyncWorker_Factory create(Provider<SyncRepository> syncRepositoryProvider,
      Provider<SyncManager> syncManagerProvider) {
    return new ChatSyncWorker_Factory(syncRepositoryProvider, syncManagerProvider);
  }

  public static ChatSyncWorker newInstance(Context appContext, WorkerParameters params,
      SyncRepository syncRepository, SyncManager syncManager) {
    return new ChatSyncWorker(appContext, params, syncRepository, syncManager);
  }
}
