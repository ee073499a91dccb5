/*
 * Builds ChatViewModel from thirteen dependencies, among them the chat, message, auth, key and
 * invite repositories, the sync and upload managers and the notification helper. The factory only
 * stores one Provider per dependency. Every get() resolves all of them and passes the results to
 * newInstance, which calls the ChatViewModel constructor in the same parameter order. create() is
 * a static way to build the factory, and newInstance lets a caller that already holds the objects
 * skip the providers.
 */
package com.priveno.chat.ui.chat;

import com.priveno.chat.data.api.AttachmentUploader;
import com.priveno.chat.data.repository.AuthRepository;
import com.priveno.chat.data.repository.AvatarRepository;
import com.priveno.chat.data.repository.CallRepository;
import com.priveno.chat.data.repository.ChatRepository;
import com.priveno.chat.data.repository.InviteRepository;
import com.priveno.chat.data.repository.KeyRepository;
import com.priveno.chat.data.repository.MessageRepository;
import com.priveno.chat.data.repository.PresenceRepository;
import com.priveno.chat.data.repository.ReadReceiptRepository;
import com.priveno.chat.data.sync.SyncManager;
import com.priveno.chat.data.upload.UploadManager;
import com.priveno.chat.notifications.NotificationHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * Each field holds one provider. None is called before get(), so building the factory creates no
   * repository or manager.
   */
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<PresenceRepository> presenceRepositoryProvider;

  private final Provider<CallRepository> callRepositoryProvider;

  private final Provider<SyncManager> syncManagerProvider;

  private final Provider<AttachmentUploader> attachmentUploaderProvider;

  private final Provider<UploadManager> uploadManagerProvider;

  private final Provider<AvatarRepository> avatarRepositoryProvider;

  private final Provider<KeyRepository> keyRepositoryProvider;

  private final Provider<ReadReceiptRepository> readReceiptRepositoryProvider;

  private final Provider<InviteRepository> inviteRepositoryProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  /**
   * The providers are stored without checks. A null provider only shows up as a
   * NullPointerException when get() calls it.
   */
  public ChatViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<PresenceRepository> presenceRepositoryProvider,
      Provider<CallRepository> callRepositoryProvider,
      Provider<SyncManager> syncManagerProvider,
      Provider<AttachmentUploader> attachmentUploaderProvider,
      Provider<UploadManager> uploadManagerProvider,
      Provider<AvatarRepository> avatarRepositoryProvider,
      Provider<KeyRepository> keyRepositoryProvider,
      Provider<ReadReceiptRepository> readReceiptRepositoryProvider,
      Provider<InviteRepository> inviteRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.presenceRepositoryProvider = presenceRepositoryProvider;
    this.callRepositoryProvider = callRepositoryProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.attachmentUploaderProvider = attachmentUploaderProvider;
    this.uploadManagerProvider = uploadManagerProvider;
    this.avatarRepositoryProvider = avatarRepositoryProvider;
    this.keyRepositoryProvider = keyRepositoryProvider;
    this.readReceiptRepositoryProvider = readReceiptRepositoryProvider;
    this.inviteRepositoryProvider = inviteRepositoryProvider;
    this.notificationHelperProvider = notificationHelperProvider;
  }

  /**
   * Java evaluates the arguments left to right, so the providers run in the order listed, from
   * chat repository to notification helper. A provider that throws stops the build before the view
   * model exists.
   */
  @Override
  public ChatViewModel get() {
    // Every call asks all thirteen providers again, so whether two view models share a repository
    // depends on each provider's own scoping, not on this factory.
    return newInstance(chatRepositoryProvider.get(), messageRepositoryProvider.get(), authRepositoryProvider.get(), presenceRepositoryProvider.get(), callRepositoryProvider.get(), syncManagerProvider.get(), attachmentUploaderProvider.get(), uploadManagerProvider.get(), avatarRepositoryProvider.get(), keyRepositoryProvider.get(), readReceiptRepositoryProvider.get(), inviteRepositoryProvider.get(), notificationHelperProvider.get());
  }

  /**
   * Does the same as the constructor. The argument order must match it, or two providers of the
   * same type would be swapped without any error.
   */
  public static ChatViewModel_Factory create(Provider<ChatRepository> chatRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<PresenceRepository> presenceRepositoryProvider,
      Provider<CallRepository> callRepositoryProvider,
      Provider<SyncManager> syncManagerProvider,
      Provider<AttachmentUploader> attachmentUploaderProvider,
      Provider<UploadManager> uploadManagerProvider,
      Provider<AvatarRepository> avatarRepositoryProvider,
      Provider<KeyRepository> keyRepositoryProvider,
      Provider<ReadReceiptRepository> readReceiptRepositoryProvider,
      Provider<InviteRepository> inviteRepositoryProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    return new ChatViewModel_Factory(chatRepositoryProvider, messageRepositoryProvider, authRepositoryProvider, presenceRepositoryProvider, callRepositoryProvider, syncManagerProvider, attachmentUploaderProvider, uploadManagerProvider, avatarRepositoryProvider, keyRepositoryProvider, readReceiptRepositoryProvider, inviteRepositoryProvider, notificationHelperProvider);
  }

  /**
   * Parameter order follows the ChatViewModel constructor exactly. Adding or removing a
   * constructor parameter means changing this method, get(), create() and the fields together.
   */
  public static ChatViewModel newInstance(ChatRepository chatRepository,
      MessageRepository messageRepository, AuthRepository authRepository,
      PresenceRepository presenceRepository, CallRepository callRepository, SyncManager syncManager,
      AttachmentUploader attachmentUploader, UploadManager uploadManager,
      AvatarRepository avatarRepository, KeyRepository keyRepository,
      ReadReceiptRepository readReceiptRepository, InviteRepository inviteRepository,
      NotificationHelper notificationHelper) {
    return new ChatViewModel(chatRepository, messageRepository, authRepository, presenceRepository, callRepository, syncManager, attachmentUploader, uploadManager, avatarRepository, keyRepository, readReceiptRepository, inviteRepository, notificationHelper);
  }
}
