package com.priveno.chat.di

import com.priveno.chat.data.snc.ClockSyncInterceptor
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient

/** One HTTP client; every server answer feeds the clock offset through [ClockSyncInterceptor]. */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient =
        OkHttpClient.Builder().addInterceptor(ClockSyncInterceptor()).build()
}
