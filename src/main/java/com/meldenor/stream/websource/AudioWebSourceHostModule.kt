package com.meldenor.stream.websource

import android.content.Context
import com.meldenor.stream.MainActivity
import com.meldenor.stream.R
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost
import com.meldenor.stream.core.websourcehost.AudioWebSourceNotificationConfig
import com.meldenor.stream.settings.AppSettingsStore
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.flow.map

/**
 * Hilt wiring for [AudioWebSourceHost].
 *
 * Supplies the host with the app's configured web sources and the notification
 * resources (which activity to tap, which icon, which strings).
 */
@Module
@InstallIn(SingletonComponent::class)
object AudioWebSourceHostModule {

    /**
     * The store's webSources flow is mapped so that each emitted list keeps only entries whose
     * mode is not visual. For example, a list of one audio and one visual source is emitted as a
     * list holding just the audio source, and an empty list stays empty. The notification strings
     * are read with getString once, when this singleton is created.
     */
    @Provides
    @Singleton
    fun provideAudioWebSourceHost(
        @ApplicationContext context: Context,
        appSettingsStore: AppSettingsStore,
    ): AudioWebSourceHost = AudioWebSourceHost(
        context = context,
        audioSources = appSettingsStore.webSources.map { list -> list.filter { !it.mode.isVisual } },
        notificationConfig = AudioWebSourceNotificationConfig(
            pendingIntentClass = MainActivity::class.java,
            iconResId = R.drawable.ic_notification_broadcast,
            channelName = context.getString(R.string.app_name),
            notificationText = context.getString(R.string.audio_web_source_notification_text),
        ),
    )
}
