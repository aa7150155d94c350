package com.meldenor.stream.ui

import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
object ThirdPartyEmoteModule {
    @Provides @Singleton
    fun provideThirdPartyEmoteFetcher(): ThirdPartyEmoteFetcher =
        ThirdPartyEmoteFetcher(OkHttpClient())
}
