/*
 * Keeps the app's settings in one Preferences DataStore and exposes each as a Flow built by a
 * small wrapper over dataStore.data, with every setter running one edit transform. Theme mode,
 * keep-screen-on and the adaptive bitrate flag are also copied into a SharedPreferences file, so
 * startup paths can read them without suspending; the setters write DataStore first and the copy
 * second. Before the first read, a migration moves the web sources catalogue off its legacy key.
 * Export and import turn the keys listed in PORTABLE_SETTING_TYPES into typed JSON entries of the
 * form {"t": code, "v": value} and back.
 */
package com.meldenor.stream.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape
import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.core.platform.TwitchTokens
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renames the legacy catalogue blob from `audio_web_sources_json`
 * to `web_sources_json`. An existing `web_sources_json` value is kept.
 */
val webSourcesKeyRenameMigration = object : DataMigration<Preferences> {
    // Both keys are built from names alone, so they address the same stored entries as
    // LEGACY_WEB_SOURCES_KEY and KEY_WEB_SOURCES.
    private val legacy = stringPreferencesKey("audio_web_sources_json")
    private val current = stringPreferencesKey("web_sources_json")
    // DataStore asks this each time it opens the file. Because migrate always removes the legacy
    // key, this returns false after one successful run and the migration does nothing from then
    // on.
    override suspend fun shouldMigrate(currentData: Preferences): Boolean =
        currentData[legacy] != null
    override suspend fun migrate(currentData: Preferences): Preferences {
        // Preferences handed to migrate is read-only, so the work happens on a mutable copy, and
        // the returned copy becomes the stored data.
        val prefs = currentData.toMutablePreferences()
        val old = currentData[legacy]
        // The current key wins when both exist. With legacy "[A]" and current "[B]", the result
        // keeps "[B]" and "[A]" is dropped.
        if (old != null && currentData[current] == null) {
            prefs[current] = old
        }
        // The legacy key is removed in both branches, including when its value was not copied, so
        // shouldMigrate turns false.
        prefs.remove(legacy)
        return prefs
    }
    // Nothing outside the preferences file is touched, so there is nothing to clean up.
    override suspend fun cleanUp() {}
}

/**
 * The delegate gives one DataStore per process for the "app_settings" file, and the migration list
 * runs before any collector sees data.
 */
private val Context.appSettingsDataStore by preferencesDataStore(
    name = "app_settings",
    produceMigrations = { listOf(webSourcesKeyRenameMigration) },
)

/** Encode a Kick id cache entry as `slug|chatroomId|channelId`. */
fun encodeKickIdCache(slug: String, ids: KickChannelIds): String =
    "$slug|${ids.chatroomId}|${ids.channelId}"

/** Decode a persisted `slug|chatroomId|channelId` Kick id cache
 *  entry for [slug]. Null when the entry is absent, from another
 *  slug, or malformed. */
fun decodeKickIdCache(slug: String, cached: String?): KickChannelIds? {
    if (cached == null) return null
    // Splitting from the right lets the slug itself contain '|': the last separator ends the
    // chatroom id and the one before it ends the slug. For "abc|123|456", last = 7 and first = 3,
    // giving slug "abc", chatroom "123" and channel "456".
    val last = cached.lastIndexOf('|')
    val first = if (last > 0) cached.lastIndexOf('|', last - 1) else -1
    // first <= 0 covers both fewer than two separators and an empty slug. For example, "|1|2"
    // gives first = 0 and returns null.
    if (first <= 0) return null
    val s = cached.substring(0, first)
    val chatroom = cached.substring(first + 1, last)
    val channel = cached.substring(last + 1)
    // The slug match is exact and case-sensitive. Empty or whitespace-only ids also reject the
    // entry, so "abc||456" returns null.
    return if (s == slug && chatroom.isNotBlank() && channel.isNotBlank()) {
        KickChannelIds(chatroom, channel)
    } else {
        null
    }
}

/** Whether a persisted Kick id cache is confirmed; a missing
 *  flag (null) is read as not confirmed. */
fun kickCacheConfirmed(storedConfirmed: Boolean?): Boolean =
    storedConfirmed ?: false

/**
 * DataStore-backed app and broadcast settings, with a small SharedPreferences
 * store for values that are read synchronously.
 */
@Singleton
class AppSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * The Context extension resolves to the process-wide instance, so every store shares the same
     * file and the same migration.
     */
    private val dataStore: DataStore<Preferences> = context.appSettingsDataStore

    /**
     * Synchronous mirror of ThemeMode in a plain SharedPreferences, written alongside
     * the DataStore write, so the theme can be read without waiting on DataStore.
     */
    private val syncPrefs: SharedPreferences = context.getSharedPreferences("app_settings_sync", Context.MODE_PRIVATE)

    /**
     * Each property is a cold flow over the same dataStore.data. ThemeModeFlow, ChatTextSizeFlow
     * and TransitionSettingFlow are also handed this store.
     */
    val themeMode: Flow<ThemeMode> = ThemeModeFlow(dataStore.data, this)
    val kickSlug: Flow<String> = KickSlugFlow(dataStore.data)
    val twitchChannel: Flow<String> = TwitchChannelFlow(dataStore.data)
    val twitchShowViewerCount: Flow<Boolean> = TwitchShowViewersFlow(dataStore.data)
    val twitchShowUptime: Flow<Boolean> = TwitchShowUptimeFlow(dataStore.data)
    val twitchTokens: Flow<TwitchTokens?> = TwitchTokensFlow(dataStore.data)
    val chatTextSize: Flow<ChatTextSize> = ChatTextSizeFlow(dataStore.data, this)
    val emoteImagesEnabled: Flow<Boolean> = EmoteImagesFlow(dataStore.data)
    /**
     * Emits false until chat_tts_enabled has been written. It re-emits on every DataStore update,
     * including changes to unrelated keys, because no distinctUntilChanged is applied here.
     */
    val chatTtsEnabled: Flow<Boolean> = TtsEnabledFlow(dataStore.data)
    val chatTtsSkipEmotes: Flow<Boolean> = TtsSkipEmotesFlow(dataStore.data)
    val chatTtsSkipBots: Flow<Boolean> = TtsSkipBotsFlow(dataStore.data)
    val chatTtsAnnounceSender: Flow<Boolean> = TtsAnnounceSenderFlow(dataStore.data)
    val chatHideEmotes: Flow<Boolean> = HideEmotesFlow(dataStore.data)
    val chatThirdPartyEmotes: Flow<Boolean> = ThirdPartyEmotesFlow(dataStore.data)
    val chatHideBots: Flow<Boolean> = HideBotsFlow(dataStore.data)
    val chatHideCommands: Flow<Boolean> = ChatHideCommandsFlow(dataStore.data)

    /** Whether TTS skips chat command lines. */
    val chatTtsSkipCommands: Flow<Boolean> = TtsSkipCommandsFlow(dataStore.data)

    /** Whether the app checks for updates automatically. */
    val autoUpdateCheckEnabled: Flow<Boolean> = AutoUpdateCheckFlow(dataStore.data)

    /** Version code of the last What's New dialog the user has seen. */
    val whatsNewLastSeenVersion: Flow<Int> = flow { dataStore.data.collect(WhatsNewLastSeenCollector(this)) }

    /** When true, the What's New dialog is not shown. */
    val whatsNewOptOut: Flow<Boolean> = WhatsNewOptOutFlow(dataStore.data)

    /** Kick viewer-count toggle. */
    val kickShowViewerCount: Flow<Boolean> = KickShowViewersFlow(dataStore.data)

    /** Kick uptime toggle. */
    val kickShowUptime: Flow<Boolean> = KickShowUptimeFlow(dataStore.data)

    /** Optional Rumble data URL override. */
    val rumbleApiUrl: Flow<String> = RumbleApiUrlFlow(dataStore.data)

    /** Rumble viewer-count toggle. */
    val rumbleShowViewerCount: Flow<Boolean> = RumbleShowViewersFlow(dataStore.data)

    /** Rumble uptime metric toggle. */
    val rumbleShowUptime: Flow<Boolean> = flow { dataStore.data.collect(RumbleShowUptimeCollector(this)) }

    /** Rumble sentiment metric toggle. */
    val rumbleShowSentiment: Flow<Boolean> = RumbleShowSentimentFlow(dataStore.data)
    /** Off by default. */
    val rumbleChatEnabled: Flow<Boolean> = RumbleChatEnabledFlow(dataStore.data)

    val youtubeApiKey: Flow<String> = YoutubeApiKeyFlow(dataStore.data)
    val youtubeVideoUrl: Flow<String> = YoutubeVideoUrlFlow(dataStore.data)
    val youtubeChatEnabled: Flow<Boolean> = YoutubeChatEnabledFlow(dataStore.data)
    val youtubeShowViewerCount: Flow<Boolean> = YoutubeShowViewersFlow(dataStore.data)
    val youtubeShowUptime: Flow<Boolean> = YoutubeShowUptimeFlow(dataStore.data)

    /** Keep the display awake. */
    val keepScreenOn: Flow<Boolean> = KeepScreenOnFlow(dataStore.data)

    /** Video stabilization toggle. Default off. */
    val videoStabilization: Flow<Boolean> = VideoStabilizationFlow(dataStore.data)

    /** Global opacity multiplier for operator overlays, clamped to 0.3..1. Default 1.0. */
    val operatorOverlayOpacity: Flow<Float> = OverlayOpacityFlow(dataStore.data)

    /** The privacy label text. */
    val privacyText: Flow<String> = PrivacyTextFlow(dataStore.data)

    /** Active PiP preview layout. */
    val pipLayout: Flow<PipLayout> = PipLayoutFlow(PipPrefsRawFlow(dataStore.data).distinctUntilChanged())

    /** Active on-screen border overlay. */
    val borderStyle: Flow<BorderStyle> = BorderStyleFlow(BorderPrefsRawFlow(dataStore.data).distinctUntilChanged())

    /** The active LUT preset and its intensity. */
    val lutSelection: Flow<LutSelection> = LutSelectionFlow(dataStore.data).distinctUntilChanged()

    /** The selected scene's transition. */
    val sourceTransition: Flow<TransitionSetting> = TransitionSettingFlow(dataStore.data, this)

    /** Adaptive bitrate toggle and its bounds. */
    val adaptiveBitrateEnabled: Flow<Boolean> = AbrEnabledFlow(dataStore.data)
    val adaptiveMinKbps: Flow<Int> = MinKbpsFlow(dataStore.data)
    val adaptiveMaxKbps: Flow<Int> = MaxKbpsFlow(dataStore.data)

    /** Every web source across all scenes. */
    val webSources: Flow<List<WebSource>> =
        WebSourcesFlow(WebSourcesJsonFlow(dataStore.data).distinctUntilChanged())

    /**
     * A missing key makes requireNotNull throw, and an unknown name makes valueOf throw;
     * runCatching turns both into SYSTEM. Only the SharedPreferences copy is read, so the result
     * reflects the last mirror write or import rather than DataStore directly.
     */
    fun themeModeBlocking(): ThemeMode = runCatching {
        ThemeMode.valueOf(requireNotNull(syncPrefs.getString("theme_mode", null)))
    }.getOrDefault(ThemeMode.SYSTEM)

    suspend fun setThemeMode(mode: ThemeMode) {
        // edit suspends until the new value is persisted. If it throws, the mirror is never
        // written, so both copies keep the old theme.
        dataStore.edit(ThemeModeEdit(mode))
        // Mirror into the synchronous prefs read by themeModeBlocking.
        mirrorThemeMode(mode)
    }

    fun mirrorThemeMode(mode: ThemeMode) {
        // Touches only the SharedPreferences copy. apply() updates it in memory at once and writes
        // the file in the background, so a read right after already sees the new value.
        syncPrefs.edit().putString("theme_mode", mode.name).apply()
    }

    suspend fun setKickSlug(slug: String) {
        // Example: "  MyChannel " is stored as "mychannel".
        val normalized = slug.trim().lowercase()
        dataStore.edit(KickSlugEdit(normalized))
    }

    /** One-shot: the cached IDs for [slug] and whether they were confirmed; null if nothing
     *  matching is cached. */
    suspend fun cachedChannelIds(slug: String): Pair<KickChannelIds, Boolean>? {
        // first() takes the current snapshot once instead of subscribing.
        val prefs = dataStore.data.first()
        // An entry cached for a different slug counts as a miss here, so the method returns null
        // rather than another channel's ids.
        val ids = decodeKickIdCache(slug, prefs[KEY_KICK_CHATROOM]) ?: return null
        // The confirmed flag lives under its own key. If it was never written, the ids are
        // returned as unconfirmed.
        return ids to kickCacheConfirmed(prefs[KEY_KICK_CHATROOM_CONFIRMED])
    }

    /** Persist a resolved slug's IDs plus whether the slug was confirmed. */
    suspend fun cacheChannelIds(slug: String, ids: KickChannelIds, confirmed: Boolean) {
        dataStore.edit(CacheChannelIdsEdit(slug, ids, confirmed))
    }

    suspend fun setTwitchChannel(channel: String) { dataStore.edit(TwitchChannelEdit(channel)) }
    suspend fun setTwitchShowViewerCount(enabled: Boolean) { dataStore.edit(TwitchShowViewerCountEdit(enabled)) }
    suspend fun setTwitchShowUptime(enabled: Boolean) { dataStore.edit(TwitchShowUptimeEdit(enabled)) }

    /** Suspending snapshot of the current tokens. */
    suspend fun currentTwitchTokens(): TwitchTokens? = twitchTokens.first()

    suspend fun setTwitchTokens(tokens: TwitchTokens) {
        dataStore.edit(TwitchTokensEdit(tokens))
    }

    suspend fun clearTwitchTokens() {
        dataStore.edit(ClearTwitchTokensEdit())
    }

    suspend fun setChatTextSize(size: ChatTextSize) { dataStore.edit(ChatTextSizeEdit(size)) }
    suspend fun setEmoteImagesEnabled(enabled: Boolean) { dataStore.edit(EmoteImagesEnabledEdit(enabled)) }
    suspend fun setChatTtsEnabled(enabled: Boolean) { dataStore.edit(ChatTtsEnabledEdit(enabled)) }
    suspend fun setChatTtsSkipEmotes(skip: Boolean) { dataStore.edit(ChatTtsSkipEmotesEdit(skip)) }
    suspend fun setChatTtsSkipBots(skip: Boolean) { dataStore.edit(ChatTtsSkipBotsEdit(skip)) }
    suspend fun setChatTtsAnnounceSender(announce: Boolean) { dataStore.edit(ChatTtsAnnounceSenderEdit(announce)) }

    suspend fun setChatHideEmotes(hide: Boolean) {
        dataStore.edit(ChatHideEmotesEdit(hide))
    }

    suspend fun setChatThirdPartyEmotes(enabled: Boolean) {
        dataStore.edit(ChatThirdPartyEmotesEdit(enabled))
    }

    suspend fun setChatHideBots(hide: Boolean) {
        dataStore.edit(ChatHideBotsEdit(hide))
    }

    suspend fun setChatHideCommands(hide: Boolean) {
        dataStore.edit(ChatHideCommandsEdit(hide))
    }

    suspend fun setChatTtsSkipCommands(skip: Boolean) {
        dataStore.edit(ChatTtsSkipCommandsEdit(skip))
    }

    suspend fun setAutoUpdateCheckEnabled(enabled: Boolean) {
        dataStore.edit(AutoUpdateCheckEnabledEdit(enabled))
    }

    suspend fun setWhatsNewLastSeenVersion(versionCode: Int) {
        dataStore.edit(WhatsNewLastSeenVersionEdit(versionCode))
    }

    suspend fun setWhatsNewOptOut(optOut: Boolean) {
        dataStore.edit(WhatsNewOptOutEdit(optOut))
    }

    suspend fun setKickShowViewerCount(enabled: Boolean) {
        dataStore.edit(KickShowViewerCountEdit(enabled))
    }

    suspend fun setKickShowUptime(enabled: Boolean) {
        dataStore.edit(KickShowUptimeEdit(enabled))
    }

    /** Persists the Rumble data URL override. */
    suspend fun setRumbleApiUrl(url: String) {
        dataStore.edit(RumbleApiUrlEdit(url))
    }

    suspend fun setRumbleShowViewerCount(enabled: Boolean) {
        dataStore.edit(RumbleShowViewerCountEdit(enabled))
    }

    suspend fun setRumbleShowUptime(enabled: Boolean) {
        dataStore.edit(RumbleShowUptimeEdit(enabled))
    }

    suspend fun setRumbleShowSentiment(enabled: Boolean) {
        dataStore.edit(RumbleShowSentimentEdit(enabled))
    }

    suspend fun setRumbleChatEnabled(enabled: Boolean) {
        dataStore.edit(RumbleChatEnabledEdit(enabled))
    }

    suspend fun setYoutubeApiKey(key: String) {
        dataStore.edit(YoutubeApiKeyEdit(key))
    }

    suspend fun setYoutubeVideoUrl(url: String) {
        dataStore.edit(YoutubeVideoUrlEdit(url))
    }

    suspend fun setYoutubeChatEnabled(enabled: Boolean) {
        dataStore.edit(YoutubeChatEnabledEdit(enabled))
    }

    suspend fun setYoutubeShowViewerCount(enabled: Boolean) {
        dataStore.edit(YoutubeShowViewerCountEdit(enabled))
    }

    suspend fun setYoutubeShowUptime(enabled: Boolean) {
        dataStore.edit(YoutubeShowUptimeEdit(enabled))
    }

    /** Synchronous read of the mirrored keep-screen-on setting. Defaults to `true`. */
    fun keepScreenOnBlocking(): Boolean =
        syncPrefs.getBoolean("keep_screen_on", true)

    /** Persists [keepScreenOn] to both DataStore and the mirrored SharedPreferences
     *  read by [keepScreenOnBlocking]. The mirror is written with `apply()`. */
    suspend fun setKeepScreenOn(enabled: Boolean) {
        dataStore.edit(KeepScreenOnEdit(enabled))
        // Runs only after the DataStore edit returns, so a failed edit leaves both copies at their
        // previous value.
        syncPrefs.edit().putBoolean("keep_screen_on", enabled).apply()
    }

    suspend fun setVideoStabilization(enabled: Boolean) {
        dataStore.edit(VideoStabilizationEdit(enabled))
    }

    suspend fun setOperatorOverlayOpacity(opacity: Float) {
        dataStore.edit(OperatorOverlayOpacityEdit(opacity))
    }

    suspend fun setPrivacyText(text: String) {
        dataStore.edit(PrivacyTextEdit(text))
    }

    suspend fun setPipCorner(corner: InsetCorner) {
        dataStore.edit(PipCornerEdit(corner))
    }

    suspend fun setPipMainSlot(slot: Int) {
        dataStore.edit(PipMainSlotEdit(slot))
    }

    suspend fun setPipShape(shape: InsetShape) {
        dataStore.edit(PipShapeEdit(shape))
    }

    suspend fun setPipMarginH(horizontalPx: Int) {
        dataStore.edit(PipMarginHEdit(horizontalPx))
    }

    suspend fun setPipMarginV(verticalPx: Int) {
        dataStore.edit(PipMarginVEdit(verticalPx))
    }

    suspend fun setLutPreset(preset: LutPreset) {
        dataStore.edit(LutPresetEdit(preset))
    }

    suspend fun setLutIntensity(intensity: Float) {
        dataStore.edit(LutIntensityEdit(intensity))
    }

    suspend fun setBorderStyle(style: BorderStyle) {
        dataStore.edit(BorderStyleEdit(style))
    }

    suspend fun setSourceTransition(setting: TransitionSetting) {
        dataStore.edit(SourceTransitionEdit(setting))
    }

    suspend fun setAdaptiveBitrateEnabled(enabled: Boolean) {
        dataStore.edit(AdaptiveBitrateEnabledEdit(enabled))
        // Writes the same mirror key that adaptiveBitrateEnabledBlocking reads and
        // mirrorAdaptiveBitrateEnabled writes, and only after the DataStore edit succeeds.
        syncPrefs.edit().putBoolean("adaptive_bitrate_enabled", enabled).apply()
    }

    /** Reconciles the bounds and saves both in one edit. */
    suspend fun setAdaptiveBounds(minKbps: Int, maxKbps: Int) {
        // Both bounds come from reconcile, and because they are saved in a single edit, collectors
        // of adaptiveMinKbps and adaptiveMaxKbps never see one bound change without the other.
        val (min, max) = AdaptiveBitratePrefs.reconcile(minKbps, maxKbps)
        dataStore.edit(AdaptiveBoundsEdit(min, max))
    }

    /** Synchronous mirror for stream-start paths that cannot block on DataStore. */
    fun adaptiveBitrateEnabledBlocking(): Boolean =
        syncPrefs.getBoolean(
            "adaptive_bitrate_enabled",
            true,
        )

    /**
     * Updates only the synchronous copy; the DataStore value behind adaptiveBitrateEnabled is left
     * as it is.
     */
    fun mirrorAdaptiveBitrateEnabled(enabled: Boolean) {
        syncPrefs.edit()
            .putBoolean("adaptive_bitrate_enabled", enabled)
            .apply()
    }

    suspend fun upsertWebSource(source: WebSource) {
        // Sanitizing happens before the edit, so the transform only ever stores the cleaned
        // source.
        val clean = WebSourceCodec.sanitize(source)
        // The transform parses the stored JSON, reading an absent key as "[]". It writes only when
        // WebSourceCodec.upsertInto returns a list; a null result leaves the catalogue unchanged.
        dataStore.edit(upsertWebSourceTransform(clean))
    }

    suspend fun updateWebSource(id: String, patch: (WebSource) -> WebSource) {
        // patch runs inside the edit transaction on the stored source with this id. Its result is
        // encoded as returned, and nothing is written when patchById yields null.
        dataStore.edit(updateWebSourceTransform(id, patch))
    }

    suspend fun removeWebSource(id: String) {
        dataStore.edit(RemoveWebSourceEdit(id))
    }

    suspend fun setWebSourceEnabled(id: String, enabled: Boolean) {
        dataStore.edit(WebSourceEnabledEdit(id, enabled))
    }

    // --- Portable settings ---------------------------------------------------------------

    /** Exports every stored setting listed in the registry, each as a typed JSON entry. */
    suspend fun exportPortableSettings(): JSONObject {
        // A single snapshot is taken with first(), so the export reflects one consistent state.
        val p = dataStore.data.first()
        val obj = JSONObject()
        // Iterates only the keys that are actually stored, so settings still at their defaults are
        // not exported. Stored keys missing from PORTABLE_SETTING_TYPES, such as the Twitch
        // tokens, are skipped.
        for ((key, value) in p.asMap()) {
            // Only membership in the registry matters here; the type code is taken from the stored
            // value's runtime type, not from the registry.
            PORTABLE_SETTING_TYPES[key.name] ?: continue
            // encodePrefValue returns null for unsupported types, which drops the key. Example:
            // border_thickness stored as 2.5f becomes {"t": "f", "v": 2.5}.
            encodePrefValue(value)?.let { obj.put(key.name, it) }
        }
        return obj
    }

    /**
     * Replaces the portable settings with those in [obj] (legacy names renamed, backup-excluded
     * keys and mistyped entries skipped), then mirrors the theme, keep-screen-on and adaptive
     * bitrate flags into the sync prefs.
     */
    suspend fun importPortableSettings(obj: JSONObject) {
        // edit returns the preferences as committed, so the mirror below copies what DataStore now
        // holds rather than the raw JSON.
        val committed = dataStore.edit(ImportPortableSettingsEdit(obj, this))
        // The defaults match the blocking readers: a missing theme becomes "SYSTEM", and missing
        // keep-screen-on and adaptive bitrate values become true. An import that lacks one of
        // these keys therefore resets its mirror to the default.
        syncPrefs.edit()
            .putString("theme_mode", committed[KEY_THEME_MODE] ?: "SYSTEM")
            .putBoolean("keep_screen_on", committed[KEY_KEEP_SCREEN_ON] ?: true)
            .putBoolean("adaptive_bitrate_enabled", committed[KEY_ABR_ENABLED] ?: true)
            .apply()
    }

    /**
     * Floats are widened to Double for JSON, so 0.3f goes out as about 0.30000001, and
     * applyPrefValue's toFloat restores exactly 0.3f. Set members that are not String are dropped,
     * and any other value type yields null.
     */
    private fun encodePrefValue(value: Any?): JSONObject? = when (value) {
        is Boolean -> JSONObject().put("t", "b").put("v", value)
        is Int -> JSONObject().put("t", "i").put("v", value)
        is Long -> JSONObject().put("t", "l").put("v", value)
        is Float -> JSONObject().put("t", "f").put("v", value.toDouble())
        is Double -> JSONObject().put("t", "d").put("v", value)
        is String -> JSONObject().put("t", "s").put("v", value)
        is Set<*> -> JSONObject().put("t", "ss")
            .put("v", JSONArray(value.filterIsInstance<String>()))
        else -> null
    }

    // Maps a stored type code to the matching typed preference key; unknown codes give null.
    internal fun prefKeyFor(name: String, type: String): Preferences.Key<*>? = when (type) {
        "b" -> booleanPreferencesKey(name)
        "d" -> doublePreferencesKey(name)
        "f" -> floatPreferencesKey(name)
        "i" -> intPreferencesKey(name)
        "l" -> longPreferencesKey(name)
        "s" -> stringPreferencesKey(name)
        "ss" -> stringSetPreferencesKey(name)
        else -> null
    }

    /**
     * Writes one typed entry; an unknown or missing "t" writes nothing. A missing "v" falls back
     * to org.json's opt defaults: false, 0, 0L, NaN for "f" and "d", and "" for "s". For "ss", a
     * missing array writes nothing, each element is read with optString, and duplicates collapse
     * in the set, so ["a","a"] stores {"a"}.
     */
    internal fun applyPrefValue(p: MutablePreferences, name: String, entry: JSONObject) {
        when (entry.optString("t")) {
            "b" -> p[booleanPreferencesKey(name)] = entry.optBoolean("v")
            "i" -> p[intPreferencesKey(name)] = entry.optInt("v")
            "l" -> p[longPreferencesKey(name)] = entry.optLong("v")
            "f" -> p[floatPreferencesKey(name)] = entry.optDouble("v").toFloat()
            "d" -> p[doublePreferencesKey(name)] = entry.optDouble("v")
            "s" -> p[stringPreferencesKey(name)] = entry.optString("v")
            "ss" -> entry.optJSONArray("v")?.let { arr ->
                p[stringSetPreferencesKey(name)] =
                    (0 until arr.length()).map { arr.optString(it) }.toSet()
            }
        }
    }

    /**
     * These names are the keys on disk and in exports. Renaming one leaves existing values behind
     * unless a migration or an entry in LEGACY_PORTABLE_KEY_RENAMES maps the old name.
     */
    companion object {
        internal val KEY_OVERLAY_OPACITY = floatPreferencesKey("operator_overlay_opacity")

        /**
         * Same name as the SharedPreferences copy's key, but the two live in separate files.
         */
        internal val KEY_THEME_MODE = stringPreferencesKey("theme_mode")

        // --- Kick chat ---
        internal val KEY_KICK_SLUG = stringPreferencesKey("kick_slug")
        /**
         * Holds one string decoded by decodeKickIdCache. Being a single key, it caches only one
         * slug at a time.
         */
        internal val KEY_KICK_CHATROOM = stringPreferencesKey("kick_chatroom_cache")

        // Whether the cached Kick chatroom has been confirmed.
        internal val KEY_KICK_CHATROOM_CONFIRMED = booleanPreferencesKey("kick_chatroom_cache_confirmed")

        internal val KEY_TWITCH_CHANNEL = stringPreferencesKey("twitch_channel")
        internal val KEY_TWITCH_SHOW_VIEWERS = booleanPreferencesKey("twitch_show_viewer_count")
        internal val KEY_TWITCH_SHOW_UPTIME = booleanPreferencesKey("twitch_show_uptime")
        /**
         * The access token, refresh token and expiry are listed in BACKUP_EXCLUDED_KEYS and absent
         * from PORTABLE_SETTING_TYPES, so exportPortableSettings never includes them.
         */
        internal val KEY_TWITCH_ACCESS_TOKEN = stringPreferencesKey("twitch_access_token")
        internal val KEY_TWITCH_REFRESH_TOKEN = stringPreferencesKey("twitch_refresh_token")
        /**
         * Stored as a Long, under a name ending in _ms.
         */
        internal val KEY_TWITCH_TOKEN_EXPIRY = longPreferencesKey("twitch_token_expiry_ms")
        internal val KEY_CHAT_TEXT_SIZE = stringPreferencesKey("chat_text_size")

        internal val KEY_EMOTE_IMAGES = booleanPreferencesKey("kick_emote_images")

        // --- Chat text-to-speech ---
        internal val KEY_CHAT_TTS_ENABLED = booleanPreferencesKey("chat_tts_enabled")
        internal val KEY_CHAT_TTS_SKIP_EMOTES = booleanPreferencesKey("chat_tts_skip_emotes")
        internal val KEY_CHAT_TTS_SKIP_BOTS = booleanPreferencesKey("chat_tts_skip_bots")
        internal val KEY_CHAT_TTS_ANNOUNCE_SENDER = booleanPreferencesKey("chat_tts_announce_sender")

        // --- Chat moderation ---
        internal val KEY_CHAT_HIDE_EMOTES = booleanPreferencesKey("chat_hide_emotes")
        internal val KEY_CHAT_THIRD_PARTY_EMOTES = booleanPreferencesKey("chat_third_party_emotes")
        internal val KEY_CHAT_HIDE_BOTS = booleanPreferencesKey("chat_hide_bots")
        internal val KEY_CHAT_HIDE_COMMANDS = booleanPreferencesKey("chat_hide_commands")
        internal val KEY_CHAT_TTS_SKIP_COMMANDS = booleanPreferencesKey("chat_tts_skip_commands")
        internal val KEY_AUTO_UPDATE_CHECK = booleanPreferencesKey("auto_update_check_enabled")
        /**
         * Stored as an Int and left out of the portable registry, so exports omit it.
         */
        internal val KEY_WHATS_NEW_LAST_SEEN = intPreferencesKey("whats_new_last_seen_version")
        internal val KEY_WHATS_NEW_OPT_OUT = booleanPreferencesKey("whats_new_opt_out")

        // --- Kick preview overlay toggles ---
        internal val KEY_KICK_SHOW_VIEWERS = booleanPreferencesKey("kick_show_viewer_count")
        internal val KEY_KICK_SHOW_UPTIME = booleanPreferencesKey("kick_show_uptime")

        // --- Rumble source + preview overlay toggles ---
        internal val KEY_RUMBLE_API_URL = stringPreferencesKey("rumble_api_url")
        internal val KEY_RUMBLE_SHOW_VIEWERS = booleanPreferencesKey("rumble_show_viewer_count")
        internal val KEY_RUMBLE_SHOW_UPTIME = booleanPreferencesKey("rumble_show_uptime")
        internal val KEY_RUMBLE_SHOW_SENTIMENT = booleanPreferencesKey("rumble_show_sentiment")
        internal val KEY_RUMBLE_CHAT_ENABLED = booleanPreferencesKey("rumble_chat_enabled")

        // --- YouTube stats/link + chat + preview overlay toggles ---
        internal val KEY_YOUTUBE_API_KEY = stringPreferencesKey("youtube_api_key")
        internal val KEY_YOUTUBE_VIDEO_URL = stringPreferencesKey("youtube_video_url")
        internal val KEY_YOUTUBE_CHAT_ENABLED = booleanPreferencesKey("youtube_chat_enabled")
        internal val KEY_YOUTUBE_SHOW_VIEWERS = booleanPreferencesKey("youtube_show_viewer_count")
        internal val KEY_YOUTUBE_SHOW_UPTIME = booleanPreferencesKey("youtube_show_uptime")
        /**
         * Also copied under the same name into the SharedPreferences file read by
         * keepScreenOnBlocking.
         */
        internal val KEY_KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        internal val KEY_VIDEO_STABILIZATION = booleanPreferencesKey("video_stabilization")
        internal val KEY_PRIVACY_TEXT = stringPreferencesKey("privacy_text")

        // --- Scene source transition ---
        internal val KEY_SOURCE_TRANSITION = stringPreferencesKey("source_transition")

        // --- PiP layout settings ---
        internal val KEY_PIP_CORNER = stringPreferencesKey("pip_inset_corner")
        internal val KEY_PIP_MAIN_SLOT = intPreferencesKey("pip_main_slot")
        internal val KEY_PIP_SHAPE = stringPreferencesKey("pip_inset_shape")
        internal val KEY_PIP_MARGIN_H = intPreferencesKey("pip_margin_h")
        internal val KEY_PIP_MARGIN_V = intPreferencesKey("pip_margin_v")

        // --- LUT color grading ---
        internal val KEY_LUT_PRESET = stringPreferencesKey("lut_preset")
        internal val KEY_LUT_INTENSITY = floatPreferencesKey("lut_intensity")

        // --- Animated border ---
        internal val KEY_BORDER_MODE = stringPreferencesKey("border_mode")
        /**
         * Border colours are stored as Int values, and each is exported with type code "i".
         */
        internal val KEY_BORDER_COLOR_A = intPreferencesKey("border_color_a")
        internal val KEY_BORDER_COLOR_B = intPreferencesKey("border_color_b")
        internal val KEY_BORDER_COLOR_C = intPreferencesKey("border_color_c")
        internal val KEY_BORDER_THIRD_COLOR = booleanPreferencesKey("border_third_color")
        internal val KEY_BORDER_DOUBLE = booleanPreferencesKey("border_double")
        internal val KEY_BORDER_THICKNESS = floatPreferencesKey("border_thickness")
        internal val KEY_BORDER_OPACITY = floatPreferencesKey("border_opacity")
        internal val KEY_BORDER_ANIMATE = booleanPreferencesKey("border_animate")
        internal val KEY_BORDER_SPEED = floatPreferencesKey("border_speed")

        // --- Adaptive bitrate ---
        internal val KEY_ABR_ENABLED = booleanPreferencesKey("adaptive_bitrate_enabled")
        /**
         * setAdaptiveBounds writes this key and the max key together in one edit.
         */
        internal val KEY_ABR_MIN_KBPS = intPreferencesKey("adaptive_bitrate_min_kbps")
        internal val KEY_ABR_MAX_KBPS = intPreferencesKey("adaptive_bitrate_max_kbps")

        // --- Web sources ---
        internal val KEY_WEB_SOURCES = stringPreferencesKey("web_sources_json")

        /**
         * Public default for the lower bitrate bound, in kbps.
         */
        const val DEFAULT_ABR_MIN_KBPS = 800

        private const val KEY_THEME_MODE_SYNC = "theme_mode"
        private const val KEY_KEEP_SCREEN_ON_SYNC = "keep_screen_on"
        private const val KEY_ABR_ENABLED_SYNC = "adaptive_bitrate_enabled"
        private const val SYNC_PREFS = "app_settings_sync"
        const val DEFAULT_PRIVACY_TEXT = "Be right back \uD83D\uDE4F"
        /**
         * Lower end of the 0.3..1 range documented on operatorOverlayOpacity.
         */
        const val OVERLAY_OPACITY_MIN = 0.3f
        const val LEGACY_WEB_SOURCES_KEY = "audio_web_sources_json"

        // --- Settings backup / import ---

        // Prefs excluded from backup: Twitch OAuth tokens and runtime caches.
        internal val BACKUP_EXCLUDED_KEYS =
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
        internal val PORTABLE_SETTING_TYPES =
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

        /**
         * Android caches SharedPreferences by name within a process. Loading "app_settings_sync"
         * here lets later lookups of that file, including the store's syncPrefs, reuse the loaded
         * instance instead of reading the file again.
         */
        fun warm(context: Context) {
            // Loads the shared preferences file ahead of first use by reading one key.
            context.getSharedPreferences("app_settings_sync", Context.MODE_PRIVATE)
                .getString("theme_mode", null)
        }

        /**
         * Names without a legacy mapping come back unchanged, leaving any filtering to the caller.
         * A legacy name maps to its current name, unless that current name is also in
         * backupKeyNames; then it yields null so the current entry wins, as in the DataStore
         * migration. Example: with both audio_web_sources_json and web_sources_json present, the
         * legacy one resolves to null; with only the legacy key, it resolves to web_sources_json.
         */
        @VisibleForTesting
        internal fun resolvePortableImportKey(rawName: String, backupKeyNames: Set<String>): String? {
            val mappedName = LEGACY_PORTABLE_KEY_RENAMES[rawName] ?: return rawName
            return mappedName.takeUnless { backupKeyNames.contains(it) }
        }
    }

    /**
     * Each nullable field keeps "unset" apart from any stored value. Data class equality lets a
     * distinctUntilChanged over these values skip snapshots where none of the border fields
     * changed.
     */
    data class BorderPrefsRaw(
        val mode: String?,
        val colorA: Int?,
        val colorB: Int?,
        val colorC: Int?,
        val thirdColor: Boolean?,
        val double: Boolean?,
        val thickness: Float?,
        val opacity: Float?,
        val animate: Boolean?,
        val speed: Float?
    )

    /**
     * Same pattern for the PiP keys: one nullable field per stored key, compared field by field.
     */
    data class PipPrefsRaw(
        val corner: String?,
        val mainSlot: Int?,
        val shape: String?,
        val marginH: Int?,
        val marginV: Int?
    )
}
