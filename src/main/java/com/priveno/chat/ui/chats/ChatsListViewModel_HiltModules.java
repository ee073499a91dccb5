/*
 * Registers ChatsListViewModel with Hilt's view model lookup through two Dagger modules.
 * BindsModule puts the view model binding into a map keyed by its class, and KeyModule adds the
 * same class key to Hilt's key set.
 */
package com.priveno.chat.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatsListViewModel_HiltModules {
  private ChatsListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatsListViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ChatsListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatsListViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
