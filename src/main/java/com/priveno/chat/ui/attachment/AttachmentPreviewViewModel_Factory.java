/*
 * Creates AttachmentPreviewViewModel objects for dependency injection. The factory keeps a
 * Provider of SavedStateHandle, and each get() takes a handle from it and passes it to
 * newInstance, which calls the constructor directly.
 */
package com.priveno.chat.ui.attachment;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AttachmentPreviewViewModel_Factory implements Factory<AttachmentPreviewViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public AttachmentPreviewViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public AttachmentPreviewViewModel get() {
    // The provider is asked on every call, so each new view model gets whatever handle the
    // provider returns at that moment; nothing is cached here.
    return newInstance(savedStateHandleProvider.get());
  }

  public static AttachmentPreviewViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new AttachmentPreviewViewModel_Factory(savedStateHandleProvider);
  }

  public static AttachmentPreviewViewModel newInstance(SavedStateHandle savedStateHandle) {
    return new AttachmentPreviewViewModel(savedStateHandle);
  }
}
