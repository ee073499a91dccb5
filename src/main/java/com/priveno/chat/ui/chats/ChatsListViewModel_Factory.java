/*
 * Builds ChatsListViewModel instances for Dagger. The constructor or create stores seven
 * providers. Each get() call pulls one value from every provider and hands them, in a fixed order,
 * to newInstance, which calls the view model's constructor. newInstance can also be called
 * directly with dependencies that already exist, skipping the providers. Nothing is cached here,
 * so whether two view models share a repository depends only on how each provider is scoped.
 */
package com.priveno.chat.ui.chats;

import com.priveno.chat.data.repository.AuthRepository;
import com.priveno.chat.data.repository.AvatarRepository;
import com.priveno.chat.data.repository.ChatRepository;
import com.priveno.chat.data.repository.PresenceRepository;
import com.priveno.chat.data.repository.UpdateRepository;
import com.priveno.chat.data.snc.SncProxyManager;
import com.priveno.chat.data.sync.SyncManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatsListViewModel_Factory implements Factory<ChatsListViewModel> {
  /**
   * Providers are stored rather than resolved values, so no repository or manager is obtained
   * until get() runs.
   */
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<AvatarRepository> avatarRepositoryProvider;

  private final Provider<PresenceRepository> presenceRepositoryProvider;

  private final Provider<SncProxyManager> sncProxyProvider;

  private final Provider<UpdateRepository> updateRepositoryProvider;

  public ChatsListViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<SyncManager> syncManagerProvider,
      Provider<AvatarRepository> avatarRepositoryProvider,
      Provider<PresenceRepository> presenceRepositoryProvider,
      Provider<SncProxyManager> sncProxyProvider,
      Provider<UpdateRepository> updateRepositoryProvider) {
    // Only stores the references; building the factory triggers no dependency creation.
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.avatarRepositoryProvider = avatarRepositoryProvider;
    this.presenceRepositoryProvider = presenceRepositoryProvider;
    this.sncProxyProvider = sncProxyProvider;
    this.updateRepositoryProvider = updateRepositoryProvider;
  }

  @Override
  public ChatsListViewModel get() {
    // Resolves all seven providers on every call and returns a new view model each time. If any
    // provider throws, the exception propagates and no view model is built.
    return newInstance(chatRepositoryProvider.get(), authRepositoryProvider.get(), syncManagerProvider.get(), avatarRepositoryProvider.get(), presenceRepositoryProvider.get(), sncProxyProvider.get(), updateRepositoryProvider.get());
  }

  /**
   * Static equivalent of the constructor that returns a new factory on each call, not a shared
   * one.
   */
  public static ChatsListViewModel_Factory create(
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<SyncManager> syncManagerProvider,
      Provider<AvatarRepository> avatarRepositoryProvider,
      Provider<PresenceRepository> presenceRepositoryProvider,
      Provider<SncProxyManager> sncProxyProvider,
      Provider<UpdateRepository> updateRepositoryProvider) {
    return new ChatsListViewModel_Factory(chatRepositoryProvider, authRepositoryProvider, syncManagerProvider, avatarRepositoryProvider, presenceRepositoryProvider, sncProxyProvider, updateRepositoryProvider);
  }

  /**
   * The single place where the view model's constructor is invoked, used by get() as well. A
   * change to that constructor's parameters only needs matching edits here and in get().
   */
  public static ChatsListViewModel newInstance(ChatRepository chatRepository,
      AuthRepository authRepository, SyncManager syncManager, AvatarRepository avatarRepository,
      PresenceRepository presenceRepository, SncProxyManager sncProxy,
      UpdateRepository updateRepository) {
    return new ChatsListViewModel(chatRepository, authRepository, syncManager, avatarRepository, presenceRepository, sncProxy, updateRepository);
  }
}
