package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.meldenor.stream.core.platform.TwitchTokens
import com.meldenor.stream.core.websource.WebSource
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class AppSettingsStore @Inject constructor(@ApplicationContext private val context: Context) {

    private val dataStore = context.appSettingsDataStore

    /**
     * Synchronous mirror of ThemeMode in a plain SharedPreferences, written alongside
     * the DataStore write, so the theme can be read without waiting on DataStore.
     */
    private val syncPrefs = context.getSharedPreferences("app_settings_sync", Context.MODE_PRIVATE)

    fun themeModeBlocking(): ThemeMode = runCatching {
        ThemeMode.valueOf(requireNotNull(syncPrefs.getString("theme_mode", null)))
    }.getOrDefault(ThemeMode.SYSTEM)

    val themeMode: Flow<ThemeMode> = dataStore.data.map { prefs ->
        prefs[KEY_THEME_MODE]?.let { ThemeMode.entries.firstOrNull { m -> m.name == it } }
            ?: ThemeMode.SYSTEM
    }
    val kickSlug: Flow<String> = dataStore.data.map { it[KEY_KICK_SLUG] ?: "" }
    val twitchChannel: Flow<String> = dataStore.data.map { it[KEY_TWITCH_CHANNEL] ?: "" }

    /** The active LUT preset and its intensity. */
    val lutSelection: Flow<LutSelection> =
        dataStore.data
            .map { LutSelection(LutPresets.find(it[KEY_LUT_PRESET_ID]), it[KEY_LUT_INTENSITY] ?: 1f) }
            .distinctUntilChanged()

    suspend fun setThemeMode(mode: ThemeMode) {
        dataStore.edit { it[KEY_THEME_MODE] = mode.name }
        // Mirror into the synchronous prefs read by themeModeBlocking.
        syncPrefs.edit().putString("theme_mode", mode.name).apply()
    }

    fun mirrorThemeMode(mode: ThemeMode) {
        syncPrefs.edit().putString("theme_mode", mode.name).apply()
    }

    suspend fun setKickSlug(slug: String) {
        val normalized = slug.trim().lowercase()
        dataStore.edit { it[KEY_KICK_SLUG] = normalized }
        // The cached channel ids are left in place; cachedChannelIds checks the cached slug
        // against the requested one.
    }
    val twitchShowViewerCount: Flow<Boolean> = dataStore.data.map { it[KEY_TWITCH_SHOW_VIEWERS] ?: false }
    val twitchShowUptime: Flow<Boolean> = dataStore.data.map { it[KEY_TWITCH_SHOW_UPTIME] ?: false }

    val chatTextSize: Flow<ChatTextSize> = dataStore.data.map { ChatTextSize.fromId(it[KEY_CHAT_TEXT_SIZE]) }
    val emoteImagesEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_EMOTE_IMAGES_ENABLED] ?: true }
    val chatTtsEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_ENABLED] ?: false }
    val chatTtsSkipEmotes: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_EMOTES] ?: false }
    val chatTtsSkipBots: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_BOTS] ?: false }
    val chatTtsAnnounceSender: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_ANNOUNCE_SENDER] ?: false }
    val chatHideEmotes: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_EMOTES] ?: false }
    val chatThirdPartyEmotes: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_THIRD_PARTY_EMOTES] ?: false }
    val chatHideBots: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_BOTS] ?: false }
    val chatHideCommands: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_HIDE_COMMANDS] ?: false }
    val chatTtsSkipCommands: Flow<Boolean> = dataStore.data.map { it[KEY_CHAT_TTS_SKIP_COMMANDS] ?: false }

    val autoUpdateCheckEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_AUTO_UPDATE_CHECK] != false }
    val whatsNewLastSeenVersion: Flow<Int> = dataStore.data.map { it[KEY_WHATS_NEW_LAST_SEEN_VERSION] ?: 0 }
    val whatsNewOptOut: Flow<Boolean> = dataStore.data.map { it[KEY_WHATS_NEW_OPT_OUT] ?: false }
    val kickShowViewerCount: Flow<Boolean> = dataStore.data.map { it[KEY_KICK_SHOW_VIEWERS] ?: false }
    val kickShowUptime: Flow<Boolean> = dataStore.data.map { it[KEY_KICK_SHOW_UPTIME] ?: false }

    /** Rumble API URL. Empty by default. */
    val rumbleApiUrl: Flow<String> = dataStore.data.map { it[KEY_RUMBLE_API_URL] ?: "" }
    val rumbleShowViewerCount: Flow<Boolean> = dataStore.data.map { it[KEY_RUMBLE_SHOW_VIEWERS] ?: false }
    val rumbleShowUptime: Flow<Boolean> = dataStore.data.map { it[KEY_RUMBLE_SHOW_UPTIME] ?: false }
    val rumbleShowSentiment: Flow<Boolean> = dataStore.data.map { it[KEY_RUMBLE_SHOW_SENTIMENT] ?: false }
    /** Off by default. */
    val rumbleChatEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_RUMBLE_CHAT_ENABLED] ?: false }

    /** YouTube Live integration. API key + URL + toggles all default to empty/off. */
    val youtubeApiKey: Flow<String> = dataStore.data.map { it[KEY_YOUTUBE_API_KEY] ?: "" }
    val youtubeVideoUrl: Flow<String> = dataStore.data.map { it[KEY_YOUTUBE_VIDEO_URL] ?: "" }
    val youtubeChatEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_YOUTUBE_CHAT_ENABLED] ?: false }
    val youtubeShowViewerCount: Flow<Boolean> = dataStore.data.map { it[KEY_YOUTUBE_SHOW_VIEWERS] ?: false }
    val youtubeShowUptime: Flow<Boolean> = dataStore.data.map { it[KEY_YOUTUBE_SHOW_UPTIME] ?: false }

    /** Keep the display awake. Default off. */
    val keepScreenOn: Flow<Boolean> = dataStore.data.map { it[KEY_KEEP_SCREEN_ON] ?: false }

    /** Video stabilization toggle. Default off. */
    val videoStabilization: Flow<Boolean> = dataStore.data.map { it[KEY_VIDEO_STABILIZATION] ?: false }

    /** Global opacity multiplier for operator overlays, clamped to 0..1. Default 1.0. */
    val operatorOverlayOpacity: Flow<Float> = dataStore.data.map {
        (it[KEY_OPERATOR_OVERLAY_OPACITY] ?: 1f).coerceIn(0f, 1f)
    }

    /** The privacy label text. */
    val privacyText: Flow<String> = dataStore.data.map { it[KEY_PRIVACY_TEXT] ?: "" }

    /** Active PiP preview layout. */
    val pipLayout: Flow<PipLayout> = dataStore.data
        .map { it[KEY_PIP_LAYOUT] }
        .distinctUntilChanged()
        .map { PipLayout.fromId(it) }

    /** Active on-screen border overlay. */
    val borderStyle: Flow<BorderStyle> = dataStore.data
        .map { it[KEY_BORDER_STYLE] }
        .distinctUntilChanged()
        .map { BorderStyle.fromId(it) }

    /** The selected scene's transition. */
    val sourceTransition: Flow<TransitionSetting> = dataStore.data.map { prefs ->
        TransitionType.fromId(prefs[KEY_SOURCE_TRANSITION_TYPE]).toSetting(
            prefs[KEY_SOURCE_TRANSITION_DIRECTION],
            prefs[KEY_SOURCE_TRANSITION_DURATION],
        )
    }

    /** Adaptive bitrate toggle and its bounds. Off by default. */
    val adaptiveBitrateEnabled: Flow<Boolean> = dataStore.data.map { it[KEY_ABR_ENABLED] ?: false }
    val adaptiveMinKbps: Flow<Int> = dataStore.data.map { it.getOrNull(KEY_ABR_MIN_KBPS) ?: 2_500 }
    val adaptiveMaxKbps: Flow<Int> = dataStore.data.map { it.getOrNull(KEY_ABR_MAX_KBPS) ?: 6_000 }

    /** Every web source across all scenes. */
    val webSources: Flow<List<WebSource>> = dataStore.data
        .map { it[KEY_WEB_SOURCES] }
        .distinctUntilChanged()
        .map { WebSource.parseMapJson(it).values.flatten() }

    val twitchTokens: Flow<TwitchTokens?> = dataStore.data.map { p ->
        val access = p[KEY_TWITCH_ACCESS_TOKEN].takeUnless { it.isNullOrBlank() } ?: return@map null
        val refresh = p[KEY_TWITCH_REFRESH_TOKEN] ?: return@map null
        val expiresAt = p[KEY_TWITCH_EXPIRES_AT] ?: return@map null
        TwitchTokens(access, refresh, expiresAt)
    }

    /** One-shot: the cached IDs for [slug] and whether they were confirmed; null if nothing
     *  matching is cached. */
    suspend fun cachedChannelIds(slug: String): Pair<KickChannelIds, Boolean>? {
        val prefs = dataStore.data.first()
        val ids = decodeKickIdCache(slug, prefs[KEY_KICK_CHATROOM]) ?: return null
        return ids to kickCacheConfirmed(prefs[KEY_KICK_CHATROOM_CONFIRMED])
    }

    /** Persist a resolved slug's IDs plus whether the slug was confirmed. */
    suspend fun cacheChannelIds(slug: String, ids: KickChannelIds, confirmed: Boolean) {
        dataStore.edit {
            it[KEY_KICK_CHATROOM] = encodeKickIdCache(slug, ids)
            it[KEY_KICK_CHATROOM_CONFIRMED] = confirmed
        }
    }

}
