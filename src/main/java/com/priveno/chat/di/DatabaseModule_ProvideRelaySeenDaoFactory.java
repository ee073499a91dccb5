/*
 * Makes the RelaySeenDao injectable. get() obtains the AppDatabase from its provider and hands it
 * to the static provideRelaySeenDao, which delegates to the DatabaseModule INSTANCE.
 */
package com.priveno.chat.di;

import com.priveno.chat.data.db.AppDatabase;
import com.priveno.chat.data.db.dao.RelaySeenDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideRelaySeenDaoFactory implements Factory<RelaySeenDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideRelaySeenDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RelaySeenDao get() {
    return provideRelaySeenDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideRelaySeenDaoFactory create(
      Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideRelaySeenDaoFactory(dbProvider);
  }

  public static RelaySeenDao provideRelaySeenDao(AppDatabase db) {
    // Wrapping the module call in checkNotNullFromProvides turns a null DAO into an immediate
    // NullPointerException, rather than letting it reach consumers.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideRelaySeenDao(db));
  }
}
