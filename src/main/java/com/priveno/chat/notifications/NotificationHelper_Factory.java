/*
 * Supplies NotificationHelper instances built from a Context and a preferences DataStore. get()
 * resolves both providers, Context first, and passes them to newInstance, which calls the
 * constructor, so every get() yields a separate NotificationHelper.
 */
package com.priveno.chat.notifications;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotificationHelper_Factory implements Factory<NotificationHelper> {
  private final Provider<Context> contextProvider;

  /**
   * The binding is matched by the full generic type DataStore<Preferences>, so the dependency
   * graph must provide exactly that type for this provider to be wired.
   */
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  public NotificationHelper_Factory(Provider<Context> contextProvider,
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.contextProvider = contextProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public NotificationHelper get() {
    return newInstance(contextProvider.get(), dataStoreProvider.get());
  }

  public static NotificationHelper_Factory create(Provider<Context> contextProvider,
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new NotificationHelper_Factory(contextProvider, dataStoreProvider);
  }

  public static NotificationHelper newInstance(Context context,
      DataStore<Preferences> dataStore) {
    return new NotificationHelper(context, dataStore);
  }
}
