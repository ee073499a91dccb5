/*
 * A Dagger Factory for AppDatabase. get takes a Context from contextProvider, and the static
 * provideDatabase builds the database through DatabaseModule and rejects null.
 */
package com.priveno.chat.di;

import android.content.Context;

import com.priveno.chat.data.db.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds the AppDatabase through DatabaseModule from the application context.
 */
public final class DatabaseModule_ProvideDatabaseFactory implements Factory<AppDatabase> {
  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppDatabase get() {
    // Each call builds a fresh database object, so a single shared AppDatabase relies on the
    // component reusing one result of this factory.
    return provideDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(contextProvider);
  }

  public static AppDatabase provideDatabase(Context context) {
    // This throws if the module returns null, so the DAO factories never get a null AppDatabase.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDatabase(context));
  }
}
