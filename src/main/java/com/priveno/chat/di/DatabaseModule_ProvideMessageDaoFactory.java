/*
 * A Dagger Factory that maps an AppDatabase provider to a MessageDao. get resolves the database on
 * every call and passes it through the static provideMessageDao, which calls DatabaseModule and
 * checks for null.
 */
package com.priveno.chat.di;

import com.priveno.chat.data.db.AppDatabase;
import com.priveno.chat.data.db.dao.MessageDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Exposes the MessageDao that DatabaseModule derives from the AppDatabase supplied by dbProvider.
 */
public final class DatabaseModule_ProvideMessageDaoFactory implements Factory<MessageDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideMessageDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public MessageDao get() {
    return provideMessageDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideMessageDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideMessageDaoFactory(dbProvider);
  }

  public static MessageDao provideMessageDao(AppDatabase db) {
    // If DatabaseModule returns null, a NullPointerException is thrown here instead of a null
    // MessageDao reaching its users.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMessageDao(db));
  }
}
