package com.meldenor.stream.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.meldenor.stream.core.platform.TwitchTokens
import com.meldenor.stream.core.websource.WebSource
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * DataStore-backed app and broadcast settings, with a small SharedPreferences
 * store for values that are read synchronously.
 */
@Singleton
class AppSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val dataStore: DataStore<Preferences>
    private val syncPrefs: SharedPreferences

    val themeMode: Flow<ThemeMode>
    val kickSlug: Flow<String>
    val twitchChannel: Flow<String>
    val twitchShowViewerCount: Flow<Boolean>
    val twitchShowUptime: Flow<Boolean>
    val twitchTokens: Flow<TwitchTokens>
    val chatTextSize: Flow<ChatTextSize>
    val emoteImagesEnabled: Flow<Boolean>
    val chatTtsEnabled: Flow<Boolean>
    val chatTtsSkipEmotes: Flow<Boolean>
    val chatTtsSkipBots: Flow<Boolean>
    val chatTtsAnnounceSender: Flow<Boolean>
    val chatHideEmotes: Flow<Boolean>
    val chatThirdPartyEmotes: Flow<Boolean>
    val chatHideBots: Flow<Boolean>
    val chatHideCommands: Flow<Boolean>
    val chatTtsSkipCommands: Flow<Boolean>
    val autoUpdateCheckEnabled: Flow<Boolean>
    val whatsNewLastSeenVersion: Flow<Int>
    val whatsNewOptOut: Flow<Boolean>
    val kickShowViewerCount: Flow<Boolean>
    val kickShowUptime: Flow<Boolean>
    val rumbleApiUrl: Flow<String>
    val rumbleShowViewerCount: Flow<Boolean>
    val rumbleShowUptime: Flow<Boolean>
    val rumbleShowSentiment: Flow<Boolean>
    val rumbleChatEnabled: Flow<Boolean>
    val youtubeApiKey: Flow<String>
    val youtubeVideoUrl: Flow<String>
    val youtubeChatEnabled: Flow<Boolean>
    val youtubeShowViewerCount: Flow<Boolean>
    val youtubeShowUptime: Flow<Boolean>
    val keepScreenOn: Flow<Boolean>
    val videoStabilization: Flow<Boolean>
    val operatorOverlayOpacity: Flow<Float>
    val privacyText: Flow<String>
    val pipLayout: Flow<PipLayout>
    val borderStyle: Flow<BorderStyle>
    val lutSelection: Flow<LutSelection>
    val sourceTransition: Flow<TransitionSetting>
    val adaptiveBitrateEnabled: Flow<Boolean>
    val adaptiveMinKbps: Flow<Int>
    val adaptiveMaxKbps: Flow<Int>
    val webSources: Flow<List<WebSource>>

    companion object {
        private val KEY_OVERLAY_OPACITY = floatPreferencesKey("operator_overlay_opacity")

        private val KEY_THEME_MODE = stringPreferencesKey("theme_mode")

        // --- Kick chat ---
        private val KEY_KICK_SLUG = stringPreferencesKey("kick_slug")
        private val KEY_KICK_CHATROOM = stringPreferencesKey("kick_chatroom_cache")

        // Whether the cached Kick chatroom has been confirmed.
        private val KEY_KICK_CHATROOM_CONFIRMED = booleanPreferencesKey("kick_chatroom_cache_confirmed")

        private val KEY_TWITCH_CHANNEL = stringPreferencesKey("twitch_channel")
        private val KEY_TWITCH_SHOW_VIEWERS = booleanPreferencesKey("twitch_show_viewer_count")
        private val KEY_TWITCH_SHOW_UPTIME = booleanPreferencesKey("twitch_show_uptime")
        private val KEY_TWITCH_ACCESS_TOKEN = stringPreferencesKey("twitch_access_token")
        private val KEY_TWITCH_REFRESH_TOKEN = stringPreferencesKey("twitch_refresh_token")
        private val KEY_TWITCH_TOKEN_EXPIRY = longPreferencesKey("twitch_token_expiry_ms")
        private val KEY_CHAT_TEXT_SIZE = stringPreferencesKey("chat_text_size")

        private val KEY_EMOTE_IMAGES = booleanPreferencesKey("kick_emote_images")

        // --- Chat text-to-speech ---
        private val KEY_CHAT_TTS_ENABLED = booleanPreferencesKey("chat_tts_enabled")
        private val KEY_CHAT_TTS_SKIP_EMOTES = booleanPreferencesKey("chat_tts_skip_emotes")
        private val KEY_CHAT_TTS_SKIP_BOTS = booleanPreferencesKey("chat_tts_skip_bots")
        private val KEY_CHAT_TTS_ANNOUNCE_SENDER = booleanPreferencesKey("chat_tts_announce_sender")

        // --- Chat moderation ---
        private val KEY_CHAT_HIDE_EMOTES = booleanPreferencesKey("chat_hide_emotes")
        private val KEY_CHAT_THIRD_PARTY_EMOTES = booleanPreferencesKey("chat_third_party_emotes")
        private val KEY_CHAT_HIDE_BOTS = booleanPreferencesKey("chat_hide_bots")
        private val KEY_CHAT_HIDE_COMMANDS = booleanPreferencesKey("chat_hide_commands")
        private val KEY_CHAT_TTS_SKIP_COMMANDS = booleanPreferencesKey("chat_tts_skip_commands")
        private val KEY_AUTO_UPDATE_CHECK = booleanPreferencesKey("auto_update_check_enabled")
        private val KEY_WHATS_NEW_LAST_SEEN = intPreferencesKey("whats_new_last_seen_version")
        private val KEY_WHATS_NEW_OPT_OUT = booleanPreferencesKey("whats_new_opt_out")

        // --- Kick preview overlay toggles ---
        private val KEY_KICK_SHOW_VIEWERS = booleanPreferencesKey("kick_show_viewer_count")
        private val KEY_KICK_SHOW_UPTIME = booleanPreferencesKey("kick_show_uptime")

        // --- Rumble source + preview overlay toggles ---
        private val KEY_RUMBLE_API_URL = stringPreferencesKey("rumble_api_url")
        private val KEY_RUMBLE_SHOW_VIEWERS = booleanPreferencesKey("rumble_show_viewer_count")
        private val KEY_RUMBLE_SHOW_UPTIME = booleanPreferencesKey("rumble_show_uptime")
        private val KEY_RUMBLE_SHOW_SENTIMENT = booleanPreferencesKey("rumble_show_sentiment")
        private val KEY_RUMBLE_CHAT_ENABLED = booleanPreferencesKey("rumble_chat_enabled")

        // --- YouTube stats/link + chat + preview overlay toggles ---
        private val KEY_YOUTUBE_API_KEY = stringPreferencesKey("youtube_api_key")
        private val KEY_YOUTUBE_VIDEO_URL = stringPreferencesKey("youtube_video_url")
        private val KEY_YOUTUBE_CHAT_ENABLED = booleanPreferencesKey("youtube_chat_enabled")
        private val KEY_YOUTUBE_SHOW_VIEWERS = booleanPreferencesKey("youtube_show_viewer_count")
        private val KEY_YOUTUBE_SHOW_UPTIME = booleanPreferencesKey("youtube_show_uptime")
        private val KEY_KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        private val KEY_VIDEO_STABILIZATION = booleanPreferencesKey("video_stabilization")
        private val KEY_PRIVACY_TEXT = stringPreferencesKey("privacy_text")

        // --- Scene source transition ---
        private val KEY_SOURCE_TRANSITION = stringPreferencesKey("source_transition")

        // --- PiP layout settings ---
        private val KEY_PIP_CORNER = stringPreferencesKey("pip_inset_corner")
        private val KEY_PIP_MAIN_SLOT = intPreferencesKey("pip_main_slot")
        private val KEY_PIP_SHAPE = stringPreferencesKey("pip_inset_shape")
        private val KEY_PIP_MARGIN_H = intPreferencesKey("pip_margin_h")
        private val KEY_PIP_MARGIN_V = intPreferencesKey("pip_margin_v")

        // --- LUT color grading ---
        private val KEY_LUT_PRESET = stringPreferencesKey("lut_preset")
        private val KEY_LUT_INTENSITY = floatPreferencesKey("lut_intensity")

        // --- Animated border ---
        private val KEY_BORDER_MODE = stringPreferencesKey("border_mode")
        private val KEY_BORDER_COLOR_A = intPreferencesKey("border_color_a")
        private val KEY_BORDER_COLOR_B = intPreferencesKey("border_color_b")
        private val KEY_BORDER_COLOR_C = intPreferencesKey("border_color_c")
        private val KEY_BORDER_THIRD_COLOR = booleanPreferencesKey("border_third_color")
        private val KEY_BORDER_DOUBLE = booleanPreferencesKey("border_double")
        private val KEY_BORDER_THICKNESS = floatPreferencesKey("border_thickness")
        private val KEY_BORDER_OPACITY = floatPreferencesKey("border_opacity")
        private val KEY_BORDER_ANIMATE = booleanPreferencesKey("border_animate")
        private val KEY_BORDER_SPEED = floatPreferencesKey("border_speed")

        // --- Adaptive bitrate ---
        private val KEY_ABR_ENABLED = booleanPreferencesKey("adaptive_bitrate_enabled")
        private val KEY_ABR_MIN_KBPS = intPreferencesKey("adaptive_bitrate_min_kbps")
        private val KEY_ABR_MAX_KBPS = intPreferencesKey("adaptive_bitrate_max_kbps")

        // --- Web sources ---
        private val KEY_WEB_SOURCES = stringPreferencesKey("web_sources_json")

        const val DEFAULT_ABR_MIN_KBPS = 800

        private const val KEY_THEME_MODE_SYNC = "theme_mode"
        private const val KEY_KEEP_SCREEN_ON_SYNC = "keep_screen_on"
        private const val KEY_ABR_ENABLED_SYNC = "adaptive_bitrate_enabled"
        private const val SYNC_PREFS = "app_settings_sync"
        const val DEFAULT_PRIVACY_TEXT = "Be right back \uD83D\uDE4F"
        const val OVERLAY_OPACITY_MIN = 0.3f
        const val LEGACY_WEB_SOURCES_KEY = "audio_web_sources_json"

        // --- Settings backup / import ---

        // Prefs excluded from backup: Twitch OAuth tokens and runtime caches.
        private val BACKUP_EXCLUDED_KEYS =
            setOf(
                KEY_TWITCH_ACCESS_TOKEN.name,
                KEY_TWITCH_REFRESH_TOKEN.name,
                KEY_TWITCH_TOKEN_EXPIRY.name,
                KEY_KICK_CHATROOM.name,
                KEY_KICK_CHATROOM_CONFIRMED.name,
                KEY_WHATS_NEW_LAST_SEEN.name,
            )

        // Portable settings and their value types
        // (s = string, b = boolean, i = int, f = float).
        private val PORTABLE_SETTING_TYPES =
            mapOf(
                KEY_THEME_MODE.name to "s",
                KEY_KICK_SLUG.name to "s",
                KEY_TWITCH_CHANNEL.name to "s",
                KEY_TWITCH_SHOW_VIEWERS.name to "b",
                KEY_TWITCH_SHOW_UPTIME.name to "b",
                KEY_CHAT_TEXT_SIZE.name to "s",
                KEY_EMOTE_IMAGES.name to "b",
                KEY_CHAT_TTS_ENABLED.name to "b",
                KEY_CHAT_TTS_SKIP_EMOTES.name to "b",
                KEY_CHAT_TTS_SKIP_BOTS.name to "b",
                KEY_CHAT_TTS_ANNOUNCE_SENDER.name to "b",
                KEY_CHAT_HIDE_EMOTES.name to "b",
                KEY_CHAT_THIRD_PARTY_EMOTES.name to "b",
                KEY_CHAT_HIDE_BOTS.name to "b",
                KEY_CHAT_HIDE_COMMANDS.name to "b",
                KEY_CHAT_TTS_SKIP_COMMANDS.name to "b",
                KEY_AUTO_UPDATE_CHECK.name to "b",
                KEY_WHATS_NEW_OPT_OUT.name to "b",
                KEY_KICK_SHOW_VIEWERS.name to "b",
                KEY_KICK_SHOW_UPTIME.name to "b",
                KEY_RUMBLE_API_URL.name to "s",
                KEY_RUMBLE_SHOW_VIEWERS.name to "b",
                KEY_RUMBLE_SHOW_UPTIME.name to "b",
                KEY_RUMBLE_SHOW_SENTIMENT.name to "b",
                KEY_RUMBLE_CHAT_ENABLED.name to "b",
                KEY_YOUTUBE_API_KEY.name to "s",
                KEY_YOUTUBE_VIDEO_URL.name to "s",
                KEY_YOUTUBE_CHAT_ENABLED.name to "b",
                KEY_YOUTUBE_SHOW_VIEWERS.name to "b",
                KEY_YOUTUBE_SHOW_UPTIME.name to "b",
                KEY_KEEP_SCREEN_ON.name to "b",
                KEY_VIDEO_STABILIZATION.name to "b",
                KEY_PRIVACY_TEXT.name to "s",
                KEY_SOURCE_TRANSITION.name to "s",
                KEY_PIP_CORNER.name to "s",
                KEY_PIP_MAIN_SLOT.name to "i",
                KEY_PIP_SHAPE.name to "s",
                KEY_PIP_MARGIN_H.name to "i",
                KEY_PIP_MARGIN_V.name to "i",
                KEY_BORDER_MODE.name to "s",
                KEY_BORDER_COLOR_A.name to "i",
                KEY_BORDER_COLOR_B.name to "i",
                KEY_BORDER_COLOR_C.name to "i",
                KEY_BORDER_THIRD_COLOR.name to "b",
                KEY_BORDER_DOUBLE.name to "b",
                KEY_BORDER_THICKNESS.name to "f",
                KEY_BORDER_OPACITY.name to "f",
                KEY_BORDER_ANIMATE.name to "b",
                KEY_BORDER_SPEED.name to "f",
                KEY_LUT_PRESET.name to "s",
                KEY_LUT_INTENSITY.name to "f",
                KEY_OVERLAY_OPACITY.name to "f",
                KEY_ABR_ENABLED.name to "b",
                KEY_ABR_MIN_KBPS.name to "i",
                KEY_ABR_MAX_KBPS.name to "i",
                KEY_WEB_SOURCES.name to "s",
            )

        // Old portable-setting key names mapped to their current names.
        private val LEGACY_PORTABLE_KEY_RENAMES =
            mapOf(
                "audio_web_sources_json" to KEY_WEB_SOURCES.name,
            )

    }
}
