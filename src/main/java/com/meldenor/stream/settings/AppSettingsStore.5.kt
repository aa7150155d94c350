package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Settings store for chat, update, What's New, Kick and Rumble options.
 */
@Singleton
class AppSettingsStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val dataStore: DataStore<Preferences> = context.appDataStore

    val chatThirdPartyEmotes: Flow<Boolean> = dataStore.data.map {
        it[KEY_CHAT_THIRD_PARTY_EMOTES] ?: true
    }

    val chatHideBots: Flow<Boolean> = dataStore.data.map {
        it[KEY_CHAT_HIDE_BOTS] ?: true
    }

    val chatHideCommands: Flow<Boolean> = dataStore.data.map {
        it[KEY_CHAT_HIDE_COMMANDS] ?: true
    }

    /** Whether TTS skips chat command lines. */
    val chatTtsSkipCommands: Flow<Boolean> = dataStore.data.map {
        it[KEY_CHAT_TTS_SKIP_COMMANDS] ?: true
    }

    /** Whether the app checks for updates automatically. */
    val autoUpdateCheckEnabled: Flow<Boolean> = dataStore.data.map {
        it[KEY_AUTO_UPDATE_CHECK_ENABLED] ?: true
    }

    /** Version code of the last What's New dialog the user has seen. */
    val whatsNewLastSeenVersion: Flow<Int> = dataStore.data.map {
        it[KEY_WHATS_NEW_LAST_SEEN_VERSION] ?: 0
    }

    /** When true, the What's New dialog is not shown. */
    val whatsNewOptOut: Flow<Boolean> = dataStore.data.map {
        it[KEY_WHATS_NEW_OPT_OUT] ?: false
    }

    /** Kick viewer-count toggle. */
    val kickShowViewerCount: Flow<Boolean> = dataStore.data.map {
        it[KEY_KICK_SHOW_VIEWER_COUNT] ?: false
    }

    /** Kick uptime toggle. */
    val kickShowUptime: Flow<Boolean> = dataStore.data.map {
        it[KEY_KICK_SHOW_UPTIME] ?: false
    }

    /** Optional Rumble data URL override. */
    val rumbleApiUrl: Flow<String> = dataStore.data.map {
        it[KEY_RUMBLE_API_URL].orEmpty()
    }

    /** Rumble viewer-count toggle. */
    val rumbleShowViewerCount: Flow<Boolean> = dataStore.data.map {
        it[KEY_RUMBLE_SHOW_VIEWER_COUNT] ?: false
    }

    /** Rumble uptime metric toggle. */
    val rumbleShowUptime: Flow<Boolean> = dataStore.data.map {
        it[KEY_RUMBLE_SHOW_UPTIME] ?: false
    }

    /** Rumble sentiment metric toggle. */
    val rumbleShowSentiment: Flow<Boolean> = dataStore.data.map {
        it[KEY_RUMBLE_SHOW_SENTIMENT] ?: false
    }

    suspend fun setChatHideEmotes(hide: Boolean) {
        dataStore.edit(AppSettingsStoreSetChatHideEmotesClosure2(hide))
    }

    suspend fun setChatThirdPartyEmotes(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetChatThirdPartyEmotesClosure2(enabled))
    }

    suspend fun setChatHideBots(hide: Boolean) {
        dataStore.edit(AppSettingsStoreSetChatHideBotsClosure2(hide))
    }

    suspend fun setChatHideCommands(hide: Boolean) {
        dataStore.edit(AppSettingsStoreSetChatHideCommandsClosure2(hide))
    }

    suspend fun setChatTtsSkipCommands(skip: Boolean) {
        dataStore.edit(AppSettingsStoreSetChatTtsSkipCommandsClosure2(skip))
    }

    suspend fun setAutoUpdateCheckEnabled(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetAutoUpdateCheckEnabledClosure2(enabled))
    }

    suspend fun setWhatsNewLastSeenVersion(versionCode: Int) {
        dataStore.edit(AppSettingsStoreSetWhatsNewLastSeenVersionClosure2(versionCode))
    }

    suspend fun setWhatsNewOptOut(optOut: Boolean) {
        dataStore.edit(AppSettingsStoreSetWhatsNewOptOutClosure2(optOut))
    }

    suspend fun setKickShowViewerCount(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetKickShowViewerCountClosure2(enabled))
    }

    suspend fun setKickShowUptime(enabled: Boolean) {
        dataStore.edit(AppSettingsStoreSetKickShowUptimeClosure2(enabled))
    }

    /** Persists the Rumble data URL override. */
    suspend fun setRumbleApiUrl(url: String) {
        dataStore.edit(AppSettingsStoreSetRumbleApiUrlClosure2(url))
    }
}

private val Context.appDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "app_settings")
