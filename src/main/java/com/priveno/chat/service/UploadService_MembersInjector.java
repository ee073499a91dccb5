/*
 * Gives an UploadService its UploadManager. The provider is kept from construction, and
 * injectMembers draws one value from it on each call. That value is assigned through the static
 * injectUploadManager.
 */
package com.priveno.chat.service;

import com.priveno.chat.data.upload.UploadManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UploadService_MembersInjector implements MembersInjector<UploadService> {
  private final Provider<UploadManager> uploadManagerProvider;

  public UploadService_MembersInjector(Provider<UploadManager> uploadManagerProvider) {
    this.uploadManagerProvider = uploadManagerProvider;
  }

  public static MembersInjector<UploadService> create(
      Provider<UploadManager> uploadManagerProvider) {
    return new UploadService_MembersInjector(uploadManagerProvider);
  }

  @Override
  public void injectMembers(UploadService instance) {
    // A throwing provider leaves uploadManager unset, since the assignment happens only after
    // get() returns.
    injectUploadManager(instance, uploadManagerProvider.get());
  }

  public static void injectUploadManager(UploadService instance, UploadManager uploadManager) {
    // Plain field assignment with no null check.
    instance.uploadManager = uploadManager;
  }
}
