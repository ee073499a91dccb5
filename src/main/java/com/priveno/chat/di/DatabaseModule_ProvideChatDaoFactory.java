/*
 * A Dagger Factory that turns a provider of AppDatabase into a ChatDao. get resolves the database
 * on each call and hands it to the static provideChatDao, which delegates to the DatabaseModule
 * object.
 */
package com.priveno.chat.di;

import com.priveno.chat.data.db.AppDatabase;
import com.priveno.chat.data.db.dao.ChatDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Exposes the ChatDao that DatabaseModule derives from the AppDatabase supplied by dbProvider.
 */
public final class DatabaseModule_ProvideChatDaoFactory implements Factory<ChatDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideChatDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ChatDao get() {
    return provideChatDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideChatDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideChatDaoFactory(dbProvider);
  }

  public static ChatDao provideChatDao(AppDatabase db) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so
    // injection sites never receive a null ChatDao.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideChatDao(db));
  }
}
