package com.meldenor.stream.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.core.platform.TwitchTokens
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Twitch and chat settings flows and the suspend setters that write them
// to the preferences data store.
@Singleton
class AppSettingsStore(
    private val dataStore: DataStore<Preferences>,
) {
    val twitchShowViewerCount: Flow<Boolean> = dataStore.data.map { it[TWITCH_SHOW_VIEWER_COUNT] ?: true }
    val twitchShowUptime: Flow<Boolean> = dataStore.data.map { it[TWITCH_SHOW_UPTIME] ?: true }

    val twitchTokens: Flow<TwitchTokens?> = dataStore.data.map { prefs ->
        val access = prefs[TWITCH_ACCESS_TOKEN] ?: return@map null
        TwitchTokens(
            accessToken = access,
            refreshToken = prefs[TWITCH_REFRESH_TOKEN],
            expiresAtEpochMs = prefs[TWITCH_EXPIRES_AT] ?: 0L,
            scopes = prefs[TWITCH_SCOPES]?.split(',')?.filter { it.isNotBlank() }?.toSet().orEmpty(),
        )
    }

    val chatTextSize: Flow<ChatTextSize> = dataStore.data.map { prefs ->
        prefs[CHAT_TEXT_SIZE]?.let { ChatTextSize.entries.getOrNull(it) } ?: ChatTextSize.MEDIUM
    }
    val emoteImagesEnabled: Flow<Boolean> = dataStore.data.map { it[CHAT_EMOTE_IMAGES_ENABLED] ?: false }
    val chatTtsEnabled: Flow<Boolean> = dataStore.data.map { it[CHAT_TTS_ENABLED] ?: false }
    val chatTtsSkipEmotes: Flow<Boolean> = dataStore.data.map { it[CHAT_TTS_SKIP_EMOTES] ?: true }
    val chatTtsSkipBots: Flow<Boolean> = dataStore.data.map { it[CHAT_TTS_SKIP_BOTS] ?: true }
    val chatTtsAnnounceSender: Flow<Boolean> = dataStore.data.map { it[CHAT_TTS_ANNOUNCE_SENDER] ?: false }

    val chatHideEmotes: Flow<Boolean> = dataStore.data.map { it[CHAT_HIDE_EMOTES] ?: false }
    suspend fun setTwitchChannel(channel: String?) {
        dataStore.edit { if (channel == null) it.remove(TWITCH_CHANNEL) else it[TWITCH_CHANNEL] = channel }
    }
    suspend fun setTwitchShowViewerCount(enabled: Boolean) { dataStore.edit { it[TWITCH_SHOW_VIEWER_COUNT] = enabled } }
    suspend fun setTwitchShowUptime(enabled: Boolean) { dataStore.edit { it[TWITCH_SHOW_UPTIME] = enabled } }

    /** Suspending snapshot of the current tokens. */
    suspend fun currentTwitchTokens(): TwitchTokens? = twitchTokens.first()

    suspend fun setTwitchTokens(tokens: TwitchTokens) {
        dataStore.edit { prefs ->
            prefs[TWITCH_ACCESS_TOKEN] = tokens.accessToken
            tokens.refreshToken?.let { prefs[TWITCH_REFRESH_TOKEN] = it }
            prefs[TWITCH_EXPIRES_AT] = tokens.expiresAtEpochMs
            prefs[TWITCH_SCOPES] = tokens.scopes.joinToString(",")
        }
    }

    suspend fun clearTwitchTokens() {
        dataStore.edit {
            it.remove(TWITCH_ACCESS_TOKEN); it.remove(TWITCH_REFRESH_TOKEN)
            it.remove(TWITCH_EXPIRES_AT); it.remove(TWITCH_SCOPES)
        }
    }

    suspend fun setChatTextSize(size: ChatTextSize) { dataStore.edit { it[CHAT_TEXT_SIZE] = size.ordinal } }
    suspend fun setEmoteImagesEnabled(enabled: Boolean) { dataStore.edit { it[CHAT_EMOTE_IMAGES_ENABLED] = enabled } }
    suspend fun setChatTtsEnabled(enabled: Boolean) { dataStore.edit { it[CHAT_TTS_ENABLED] = enabled } }
    suspend fun setChatTtsSkipEmotes(skip: Boolean) { dataStore.edit { it[CHAT_TTS_SKIP_EMOTES] = skip } }
    suspend fun setChatTtsSkipBots(skip: Boolean) { dataStore.edit { it[CHAT_TTS_SKIP_BOTS] = skip } }
    suspend fun setChatTtsAnnounceSender(announce: Boolean) { dataStore.edit { it[CHAT_TTS_ANNOUNCE_SENDER] = announce } }
}
