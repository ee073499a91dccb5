/*
 * Supplies SyncManager objects to the dependency graph. It holds one Provider for each of the nine
 * constructor dependencies and resolves all of them when get() is called. create() wires the
 * providers into a new factory, get() resolves them and delegates to newInstance, and newInstance
 * is the plain constructor call, which callers can also use with dependencies they already hold.
 * Apart from the final provider fields, no state carries over between calls, so each get()
 * constructs a fresh SyncManager.
 */
package com.priveno.chat.data.sync;

import com.priveno.chat.data.db.dao.ChatDao;
import com.priveno.chat.data.repository.AuthRepository;
import com.priveno.chat.data.repository.CallRepository;
import com.priveno.chat.data.repository.MessageRepository;
import com.priveno.chat.data.repository.PresenceRepository;
import com.priveno.chat.data.repository.ReadReceiptRepository;
import com.priveno.chat.data.repository.SyncRepository;
import com.priveno.chat.data.upload.UploadManager;
import com.priveno.chat.notifications.NotificationHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyncManager_Factory implements Factory<SyncManager> {
  /**
   * The nine provider fields are set once in the constructor and never reassigned. Their order
   * matches the SyncManager constructor parameters, and both get() and newInstance depend on that
   * order.
   */
  private final Provider<SyncRepository> syncRepositoryProvider;

  private final Provider<PresenceRepository> presenceRepositoryProvider;

  private final Provider<CallRepository> callRepositoryProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<ChatDao> chatDaoProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ReadReceiptRepository> readReceiptRepositoryProvider;

  private final Provider<UploadManager> uploadManagerProvider;

  public SyncManager_Factory(Provider<SyncRepository> syncRepositoryProvider,
      Provider<PresenceRepository> presenceRepositoryProvider,
      Provider<CallRepository> callRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider, Provider<ChatDao> chatDaoProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ReadReceiptRepository> readReceiptRepositoryProvider,
      Provider<UploadManager> uploadManagerProvider) {
    this.syncRepositoryProvider = syncRepositoryProvider;
    this.presenceRepositoryProvider = presenceRepositoryProvider;
    this.callRepositoryProvider = callRepositoryProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.chatDaoProvider = chatDaoProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.readReceiptRepositoryProvider = readReceiptRepositoryProvider;
    this.uploadManagerProvider = uploadManagerProvider;
  }

  @Override
  public SyncManager get() {
    // Java evaluates arguments left to right, so the providers are queried in field order, from
    // the sync repository first to the upload manager last. If any provider throws, the later
    // providers are never called and no SyncManager is built.
    return newInstance(syncRepositoryProvider.get(), presenceRepositoryProvider.get(), callRepositoryProvider.get(), notificationHelperProvider.get(), chatDaoProvider.get(), messageRepositoryProvider.get(), authRepositoryProvider.get(), readReceiptRepositoryProvider.get(), uploadManagerProvider.get());
  }

  /**
   * Returns a new factory over the given providers. Nothing is resolved at this point; the
   * providers are only queried once get() runs.
   */
  public static SyncManager_Factory create(Provider<SyncRepository> syncRepositoryProvider,
      Provider<PresenceRepository> presenceRepositoryProvider,
      Provider<CallRepository> callRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider, Provider<ChatDao> chatDaoProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ReadReceiptRepository> readReceiptRepositoryProvider,
      Provider<UploadManager> uploadManagerProvider) {
    return new SyncManager_Factory(syncRepositoryProvider, presenceRepositoryProvider, callRepositoryProvider, notificationHelperProvider, chatDaoProvider, messageRepositoryProvider, authRepositoryProvider, readReceiptRepositoryProvider, uploadManagerProvider);
  }

  /**
   * Skips the providers entirely. The caller passes ready dependencies in the same order as the
   * SyncManager constructor, and each call creates a separate SyncManager.
   */
  public static SyncManager newInstance(SyncRepository syncRepository,
      PresenceRepository presenceRepository, CallRepository callRepository,
      NotificationHelper notificationHelper, ChatDao chatDao,
      MessageRepository messageRepository, AuthRepository authRepository,
      ReadReceiptRepository readReceiptRepository, UploadManager uploadManager) {
    return new SyncManager(syncRepository, presenceRepository, callRepository, notificationHelper, chatDao, messageRepository, authRepository, readReceiptRepository, uploadManager);
  }
}
