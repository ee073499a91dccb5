/*
 * Produces UploadManager instances. get() resolves a Context, an AttachmentUploader and a
 * MessageRepository from the stored providers and passes them to newInstance, which calls the
 * UploadManager constructor, so each get() builds a new UploadManager.
 */
package com.priveno.chat.data.upload;

import android.content.Context;

import com.priveno.chat.data.api.AttachmentUploader;
import com.priveno.chat.data.repository.MessageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UploadManager_Factory implements Factory<UploadManager> {
  private final Provider<Context> contextProvider;

  private final Provider<AttachmentUploader> uploaderProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  public UploadManager_Factory(Provider<Context> contextProvider,
      Provider<AttachmentUploader> uploaderProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.uploaderProvider = uploaderProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
  }

  @Override
  public UploadManager get() {
    // Arguments are evaluated left to right, so the Context provider is queried first. An
    // exception from any provider stops construction before an UploadManager exists.
    return newInstance(contextProvider.get(), uploaderProvider.get(), messageRepositoryProvider.get());
  }

  public static UploadManager_Factory create(Provider<Context> contextProvider,
      Provider<AttachmentUploader> uploaderProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    return new UploadManager_Factory(contextProvider, uploaderProvider, messageRepositoryProvider);
  }

  /**
   * Constructs directly from dependencies that are already resolved, without touching any
   * provider.
   */
  public static UploadManager newInstance(Context context, AttachmentUploader uploader,
      MessageRepository messageRepository) {
    return new UploadManager(context, uploader, messageRepository);
  }
}
