/*
 * Registers AttachmentPreviewViewModel with Hilt's view model map through two Dagger modules that
 * use the same lazy class key. KeyModule puts that key into the key set, and BindsModule maps the
 * same key to the view model as a ViewModel, so the two must name the same class.
 */
package com.priveno.chat.ui.attachment;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AttachmentPreviewViewModel_HiltModules {
  private AttachmentPreviewViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AttachmentPreviewViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The true value itself is not read; what matters is that the class key appears in the
      // key-set map.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AttachmentPreviewViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AttachmentPreviewViewModel vm);
  }
}
