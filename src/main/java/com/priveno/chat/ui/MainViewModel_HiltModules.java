/*
 * Registers MainViewModel with Hilt's view model lookup through two Dagger modules. One binds the
 * MainViewModel instance into the map of view models under its class key. The other adds that same
 * class key, with the value true, to the key set.
 */
package com.priveno.chat.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MainViewModel_HiltModules {
  @dagger.Module
  public static abstract class BindsModule {
    /**
     * Private constructor; the module holds only an abstract binding and is never instantiated.
     */
    private BindsModule() {
    }

    /**
     * Exposes MainViewModel as a ViewModel in the map, under a class key resolved lazily by name.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MainViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MainViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The key set entry uses the same lazy class key as the binding above, so both entries refer
     * to MainViewModel.
     */
    @Provides
    @IntoMap
    @LazyClassKey(MainViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  private MainViewModel_HiltModules() {
  }
}
