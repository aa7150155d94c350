package com.meldenor.stream.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// This file is part 5 of 8 of the AppSettingsStore class. It holds the Rumble, YouTube and
// display-related getters and setters, which read settings flows and write them to the
// DataStore or the shared preferences.
@Singleton
class AppSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val dataStore: DataStore<Preferences> = context.dataStore
    // Synchronous mirror of the keep-screen-on setting.
    private val syncPrefs: SharedPreferences = context.getSharedPreferences("app_settings_sync", Context.MODE_PRIVATE)

    val rumbleChatEnabled: Flow<Boolean> = dataStore.data.map { it[RUMBLE_CHAT_ENABLED] ?: false }
    val youtubeApiKey: Flow<String> = dataStore.data.map { it[YOUTUBE_API_KEY] ?: "" }
    val youtubeVideoUrl: Flow<String> = dataStore.data.map { it[YOUTUBE_VIDEO_URL] ?: "" }
    val youtubeChatEnabled: Flow<Boolean> = dataStore.data.map { it[YOUTUBE_CHAT_ENABLED] ?: false }
    val youtubeShowViewerCount: Flow<Boolean> = dataStore.data.map { it[YOUTUBE_SHOW_VIEWER_COUNT] ?: false }
    val youtubeShowUptime: Flow<Boolean> = dataStore.data.map { it[YOUTUBE_SHOW_UPTIME] ?: false }

    val keepScreenOn: Flow<Boolean> = dataStore.data.map { it[KEEP_SCREEN_ON] ?: true }
    val videoStabilization: Flow<Boolean> = dataStore.data.map { it[VIDEO_STABILIZATION] ?: false }
    val operatorOverlayOpacity: Flow<Float> = dataStore.data.map { it[OPERATOR_OVERLAY_OPACITY] ?: 0.8f }

    suspend fun setRumbleShowViewerCount(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetRumbleShowViewerCountClosure2(enabled))
    }

    suspend fun setRumbleShowUptime(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetRumbleShowUptimeClosure2(enabled))
    }

    suspend fun setRumbleShowSentiment(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetRumbleShowSentimentClosure2(enabled))
    }

    suspend fun setRumbleChatEnabled(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetRumbleChatEnabledClosure2(enabled))
    }

    suspend fun setYoutubeApiKey(key: String) {
        dataStore.edit(AppSettingsStoreSetYoutubeApiKeyClosure2(key))
    }

    suspend fun setYoutubeVideoUrl(url: String) {
        dataStore.edit(AppSettingsStoreSetYoutubeVideoUrlClosure2(url))
    }

    suspend fun setYoutubeChatEnabled(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetYoutubeChatEnabledClosure2(enabled))
    }

    suspend fun setYoutubeShowViewerCount(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetYoutubeShowViewerCountClosure2(enabled))
    }

    suspend fun setYoutubeShowUptime(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetYoutubeShowUptimeClosure2(enabled))
    }

    /** Synchronous read of the mirrored keep-screen-on setting. Defaults to `true`. */
    fun keepScreenOnBlocking(): Boolean =
        syncPrefs.getBoolean("keep_screen_on", true)

    /** Persists [keepScreenOn] to both DataStore and the mirrored SharedPreferences
     *  read by [keepScreenOnBlocking]. The mirror is written with `apply()`. */
    suspend fun setKeepScreenOn(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetKeepScreenOnClosure2(enabled))
        syncPrefs.edit().putBoolean("keep_screen_on", enabled).apply()
    }

    suspend fun setVideoStabilization(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetVideoStabilizationClosure2(enabled))
    }

}
