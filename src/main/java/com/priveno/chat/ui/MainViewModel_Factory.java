/*
 * Builds MainViewModel instances from eleven dependency providers. The constructor and create only
 * store the providers. Each get() call asks every provider for a value in a fixed order and passes
 * the results to newInstance, which calls the MainViewModel constructor. No instance is cached, so
 * every get() yields a new view model. newInstance also allows building one from ready values
 * without providers.
 */
package com.priveno.chat.ui;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.priveno.chat.data.api.ReForceClient;
import com.priveno.chat.data.db.dao.ChatDao;
import com.priveno.chat.data.repository.ChatRepository;
import com.priveno.chat.data.repository.InviteRepository;
import com.priveno.chat.data.repository.KeyRepository;
import com.priveno.chat.data.repository.MessageRepository;
import com.priveno.chat.data.repository.UpdateRepository;
import com.priveno.chat.data.snc.SncProxyManager;
import com.priveno.chat.data.sync.SyncManager;
import com.priveno.chat.fcm.FCMSender;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The eleven provider fields map one to one onto the MainViewModel constructor parameters, in the
 * same order.
 */
public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<ReForceClient> clientProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<UpdateRepository> updateRepositoryProvider;

  private final Provider<KeyRepository> keyRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<InviteRepository> inviteRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<ChatDao> chatDaoProvider;

  private final Provider<FCMSender> fcmSenderProvider;

  private final Provider<SncProxyManager> sncProxyProvider;

  /**
   * All eleven providers are stored unchanged; none is called here, so building the factory does
   * not create any dependency.
   */
  public MainViewModel_Factory(Provider<ReForceClient> clientProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<UpdateRepository> updateRepositoryProvider,
      Provider<KeyRepository> keyRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<InviteRepository> inviteRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<SyncManager> syncManagerProvider, Provider<ChatDao> chatDaoProvider,
      Provider<FCMSender> fcmSenderProvider, Provider<SncProxyManager> sncProxyProvider) {
    this.clientProvider = clientProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.updateRepositoryProvider = updateRepositoryProvider;
    this.keyRepositoryProvider = keyRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.inviteRepositoryProvider = inviteRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.chatDaoProvider = chatDaoProvider;
    this.fcmSenderProvider = fcmSenderProvider;
    this.sncProxyProvider = sncProxyProvider;
  }

  @Override
  public MainViewModel get() {
    // Java evaluates the arguments left to right, so the client provider is queried first and the
    // SncProxyManager provider last. If any get() throws, the values already drawn are discarded
    // and no MainViewModel is built. Each call creates a fresh view model; whether its
    // repositories and managers are shared with other instances depends on each provider's scope.
    return newInstance(clientProvider.get(), dataStoreProvider.get(), updateRepositoryProvider.get(), keyRepositoryProvider.get(), chatRepositoryProvider.get(), inviteRepositoryProvider.get(), messageRepositoryProvider.get(), syncManagerProvider.get(), chatDaoProvider.get(), fcmSenderProvider.get(), sncProxyProvider.get());
  }

  /**
   * Same positional order as the constructor; callers must keep it, for example the sixth argument
   * is the InviteRepository provider and the ninth the ChatDao provider.
   */
  public static MainViewModel_Factory create(Provider<ReForceClient> clientProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<UpdateRepository> updateRepositoryProvider,
      Provider<KeyRepository> keyRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<InviteRepository> inviteRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<SyncManager> syncManagerProvider, Provider<ChatDao> chatDaoProvider,
      Provider<FCMSender> fcmSenderProvider, Provider<SncProxyManager> sncProxyProvider) {
    return new MainViewModel_Factory(clientProvider, dataStoreProvider, updateRepositoryProvider, keyRepositoryProvider, chatRepositoryProvider, inviteRepositoryProvider, messageRepositoryProvider, syncManagerProvider, chatDaoProvider, fcmSenderProvider, sncProxyProvider);
  }

  /**
   * Passes the arguments straight through with no null checks, so a null dependency reaches the
   * MainViewModel constructor as is.
   */
  public static MainViewModel newInstance(ReForceClient client, DataStore<Preferences> dataStore,
      UpdateRepository updateRepository, KeyRepository keyRepository,
      ChatRepository chatRepository, InviteRepository inviteRepository,
      MessageRepository messageRepository, SyncManager syncManager, ChatDao chatDao,
      FCMSender fcmSender, SncProxyManager sncProxy) {
    return new MainViewModel(client, dataStore, updateRepository, keyRepository, chatRepository, inviteRepository, messageRepository, syncManager, chatDao, fcmSender, sncProxy);
  }
}
