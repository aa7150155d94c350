package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.HttpClient
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient

/**
 * Binds [TwitchAuth] as the [TwitchAuthGate] and provides the [HttpClient] used for Twitch calls.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class TwitchModule {
    /**
     * Hilt supplies TwitchAuth wherever a TwitchAuthGate is injected.
     */
    @Binds
    abstract fun bindTwitchAuthGate(impl: TwitchAuth): TwitchAuthGate

    companion object {
        /**
         * As a singleton, one OkHttpClient and its connection pool serve every Twitch call. The
         * call timeout covers the whole call, from connecting through reading the body.
         */
        @Provides
        @Singleton
        fun provideTwitchHttpClient(): HttpClient =
            OkHttpGetClient(
                OkHttpClient.Builder()
                    .callTimeout(15, TimeUnit.SECONDS) // bound each whole call.
                    .build(),
            )
    }
}
