/*
 * Provides the app-wide AppUpdater as one AndroidAppUpdater, built from build-time constants: the
 * update manifest URL, the release certificate SHA-256, the version code and the build epoch.
 * UpdaterConfig takes these by position, so they must stay in its constructor's order.
 */
package com.meldenor.stream.update

import android.content.Context
import com.meldenor.stream.BuildConfig
import com.meldenor.stream.core.update.AndroidAppUpdater
import com.meldenor.stream.core.update.AppUpdater
import com.meldenor.stream.core.update.UpdaterConfig
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object UpdateModule {

    @Provides
    @Singleton
    fun provideAppUpdater(
        @ApplicationContext context: Context,
    ): AppUpdater = AndroidAppUpdater(
        context,
        UpdaterConfig(
            BuildConfig.UPDATE_MANIFEST_URL,
            BuildConfig.RELEASE_CERT_SHA256,
            BuildConfig.VERSION_CODE,
            BuildConfig.BUILD_EPOCH,
        ),
    )
}
