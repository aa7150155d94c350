package com.meldenor.stream.update

import android.content.Context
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
            "https://updates.example/dl/manifest.json",
            "57:B2:16:61:D9:B0:A4:29:97:28:79:04:EA:DB:30:FB:D3:A7:14:B3:7A:28:C5:4D:F3:A8:91:3C:BB:AB:69:F7",
            29754336,
            1785260174L,
        ),
    )
}
