/*
 * Supplies one app-wide ThirdPartyEmoteFetcher through Hilt, built on its own new OkHttpClient.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object ThirdPartyEmoteModule {
    /**
     * Singleton scope makes every injection share this one fetcher and client instead of building
     * a new one each time.
     */
    @Provides @Singleton
    fun provideThirdPartyEmoteFetcher(): ThirdPartyEmoteFetcher =
        ThirdPartyEmoteFetcher(OkHttpClient())
}
