/*
 * A Dagger Factory for the settings DataStore. get pulls a Context from contextProvider and passes
 * it to the static provideDataStore, which calls DatabaseModule and rejects a null result.
 */
package com.priveno.chat.di;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Creates the settings DataStore through DatabaseModule from the application context.
 */
public final class DatabaseModule_ProvideDataStoreFactory implements Factory<DataStore<Preferences>> {
  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideDataStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    // Nothing is cached here, so every get calls the module again. Keeping a single DataStore per
    // file depends on how the component holds this factory.
    return provideDataStore(contextProvider.get());
  }

  public static DatabaseModule_ProvideDataStoreFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDataStoreFactory(contextProvider);
  }

  public static DataStore<Preferences> provideDataStore(Context context) {
    // A null from the module ends in a NullPointerException here instead of reaching a consumer.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDataStore(context));
  }
}
