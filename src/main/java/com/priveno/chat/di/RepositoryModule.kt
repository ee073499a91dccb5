package com.priveno.chat.di

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Binds nothing: every repository (and CryptoManager) has an @Inject constructor. */
@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule
