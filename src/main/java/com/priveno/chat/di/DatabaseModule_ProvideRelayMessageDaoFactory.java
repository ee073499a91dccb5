/*
 * Exposes the app database's RelayMessageDao as an injectable binding. get() resolves an
 * AppDatabase and asks the single DatabaseModule INSTANCE for the DAO.
 */
package com.priveno.chat.di;

import com.priveno.chat.data.db.AppDatabase;
import com.priveno.chat.data.db.dao.RelayMessageDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideRelayMessageDaoFactory implements Factory<RelayMessageDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideRelayMessageDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RelayMessageDao get() {
    return provideRelayMessageDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideRelayMessageDaoFactory create(
      Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideRelayMessageDaoFactory(dbProvider);
  }

  public static RelayMessageDao provideRelayMessageDao(AppDatabase db) {
    // checkNotNullFromProvides throws a NullPointerException when the module method returns null,
    // so a caller never receives a null RelayMessageDao from this path.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideRelayMessageDao(db));
  }
}
