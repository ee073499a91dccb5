/*
 * Supplies the singleton component with the Room database, one DAO per table group, and a
 * Preferences DataStore. The database and the DataStore are @Singleton, so each is built at most
 * once per component. The DAO providers carry no scope: each request runs the method again and
 * asks the shared AppDatabase for its DAO, so every DAO reads the same database file.
 */
package com.priveno.chat.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.room.Room
import com.priveno.chat.data.db.AppDatabase
import com.priveno.chat.data.db.dao.ChatDao
import com.priveno.chat.data.db.dao.MessageDao
import com.priveno.chat.data.db.dao.RelayMessageDao
import com.priveno.chat.data.db.dao.RelaySeenDao
import com.priveno.chat.data.db.dao.UserDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** The Room database with its DAOs, and the one DataStore of settings the app shares. */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * The application context is used so that the database does not hold on to an activity or
     * service. The file name is fixed, so every build of this provider opens the same on-disk
     * database.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "priveno.db").build()

    @Provides
    fun provideChatDao(db: AppDatabase): ChatDao = db.chatDao()

    @Provides
    fun provideUserDao(db: AppDatabase): UserDao = db.userDao()

    @Provides
    fun provideMessageDao(db: AppDatabase): MessageDao = db.messageDao()

    @Provides
    fun provideRelayMessageDao(db: AppDatabase): RelayMessageDao = db.relayMessageDao()

    @Provides
    fun provideRelaySeenDao(db: AppDatabase): RelaySeenDao = db.relaySeenDao()

    @Provides
    @Singleton
    fun provideDataStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("settings") }
}
