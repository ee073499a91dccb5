/*
 * Fills the syncManager and updateRepository fields of a ChatSyncService. Both providers are fixed
 * at construction. Each injectMembers call takes one value from each provider and writes it
 * through a static setter. The setters can also be called on their own to set a single field
 * without any provider.
 */
package com.priveno.chat.service;

import com.priveno.chat.data.repository.UpdateRepository;
import com.priveno.chat.data.sync.SyncManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatSyncService_MembersInjector implements MembersInjector<ChatSyncService> {
  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<UpdateRepository> updateRepositoryProvider;

  public ChatSyncService_MembersInjector(Provider<SyncManager> syncManagerProvider,
      Provider<UpdateRepository> updateRepositoryProvider) {
    this.syncManagerProvider = syncManagerProvider;
    this.updateRepositoryProvider = updateRepositoryProvider;
  }

  public static MembersInjector<ChatSyncService> create(Provider<SyncManager> syncManagerProvider,
      Provider<UpdateRepository> updateRepositoryProvider) {
    return new ChatSyncService_MembersInjector(syncManagerProvider, updateRepositoryProvider);
  }

  @Override
  public void injectMembers(ChatSyncService instance) {
    // Sync manager first, then update repository; if the first get() throws, neither field is
    // written, and if the second throws, only syncManager is set.
    injectSyncManager(instance, syncManagerProvider.get());
    injectUpdateRepository(instance, updateRepositoryProvider.get());
  }

  /**
   * Writes the field directly, so it must be accessible from this package and not final.
   */
  public static void injectSyncManager(ChatSyncService instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  public static void injectUpdateRepository(ChatSyncService instance,
      UpdateRepository updateRepository) {
    instance.updateRepository = updateRepository;
  }
}
