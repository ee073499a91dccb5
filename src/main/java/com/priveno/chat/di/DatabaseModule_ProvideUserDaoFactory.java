/*
 * A Dagger Factory that maps an AppDatabase provider to a UserDao. get resolves the database each
 * time and passes it to the static provideUserDao, which delegates to DatabaseModule.
 */
package com.priveno.chat.di;

import com.priveno.chat.data.db.AppDatabase;
import com.priveno.chat.data.db.dao.UserDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Exposes the UserDao that DatabaseModule derives from the AppDatabase supplied by dbProvider.
 */
public final class DatabaseModule_ProvideUserDaoFactory implements Factory<UserDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideUserDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public UserDao get() {
    return provideUserDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideUserDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideUserDaoFactory(dbProvider);
  }

  public static UserDao provideUserDao(AppDatabase db) {
    // A null from the module becomes a NullPointerException here, so callers never get a null
    // UserDao.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideUserDao(db));
  }
}
