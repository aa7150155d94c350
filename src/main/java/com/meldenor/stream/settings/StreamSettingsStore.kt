package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.meldenor.stream.core.streaming.StreamEgress
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamProtocol
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.VideoCodecOption
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * A top-level delegate keeps a single DataStore per file. A second instance on the same file name
 * would conflict.
 */
internal val Context.streamSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "stream_settings")

/**
 * Any value outside this set is replaced by 0.
 */
private val VALID_SRT_PBKEYLENS = setOf(0, 128, 192, 256)

/**
 * Coerces every numeric stream field into a usable range. Width/height are clamped and
 * rounded down to even, and the SRT pbkeylen must be one of the accepted key lengths,
 * otherwise it falls back to 0.
 */
fun StreamSettings.withSaneStreamNumerics(): StreamSettings = copy(
    width = width.coerceIn(16, 7680).toEvenDimension(),
    height = height.coerceIn(16, 7680).toEvenDimension(),
    fps = fps.coerceIn(1, 240),
    videoBitrateKbps = videoBitrateKbps.coerceIn(100, 100_000),
    audioBitrateKbps = audioBitrateKbps.coerceIn(8, 1024),
    audioSampleRate = audioSampleRate.coerceIn(8_000, 192_000),
    srtPbkeylen = if (srtPbkeylen in VALID_SRT_PBKEYLENS) srtPbkeylen else 0,
    srtLatencyMs = srtLatencyMs.coerceIn(0, 10_000),
)

/**
 * Callers clamp first, so the value is always positive and this rounds down: 1081 becomes 1080,
 * and 1080 stays 1080.
 */
private fun Int.toEvenDimension(): Int = this - (this % 2)

/**
 * Best-effort JSON parser that turns the stored profiles JSON back into a
 * `List<StreamProfile>`. Entries that are not objects or lack an id are skipped,
 * duplicate ids keep the first entry, and a wholly malformed blob yields an empty list
 * rather than throwing.
 */
fun parseProfiles(json: String): List<StreamProfile> = runCatching {
    val arr = JSONArray(json)
    // Built once, this instance supplies the value for every key that a stored entry lacks.
    val fallback = StreamSettings()
    // Skipped entries become null here and are removed by filterNotNull below, so indexes stay
    // aligned with the array.
    List(arr.length()) { i ->
        val obj = arr.optJSONObject(i) ?: return@List null
        // A missing, JSON-null or empty id drops the whole entry. Going through stringOrDefault
        // keeps the literal "null" from becoming an id.
        val id = obj.stringOrDefault("id", "").takeIf { it.isNotEmpty() } ?: return@List null
        StreamProfile(
            id = id,
            name = obj.stringOrDefault("name", DEFAULT_PROFILE_NAME),
            settings = StreamSettings(
                protocol = runCatching { StreamProtocol.valueOf(obj.optString("protocol")) }.getOrNull()
                    ?: fallback.protocol,
                url = obj.stringOrDefault("url", fallback.url),
                streamKey = obj.stringOrDefault("streamKey", fallback.streamKey),
                width = obj.optInt("width", fallback.width),
                height = obj.optInt("height", fallback.height),
                fps = obj.optInt("fps", fallback.fps),
                videoBitrateKbps = obj.optInt("videoBitrateKbps", fallback.videoBitrateKbps),
                audioBitrateKbps = obj.optInt("audioBitrateKbps", fallback.audioBitrateKbps),
                audioSampleRate = obj.optInt("audioSampleRate", fallback.audioSampleRate),
                audioStereo = obj.optBoolean("audioStereo", fallback.audioStereo),
                codec = runCatching { VideoCodecOption.valueOf(obj.optString("codec")) }.getOrNull()
                    ?: fallback.codec,
                egress = runCatching { StreamEgress.valueOf(obj.optString("egress")) }.getOrNull()
                    ?: fallback.egress,
                srtHandoff = obj.optBoolean("srtHandoff", fallback.srtHandoff),
                srtStreamId = obj.stringOrDefault("srtStreamId", fallback.srtStreamId),
                srtPassphrase = obj.stringOrDefault("srtPassphrase", fallback.srtPassphrase),
                srtPbkeylen = obj.optInt("srtPbkeylen", fallback.srtPbkeylen),
                srtLatencyMs = obj.optInt("srtLatencyMs", fallback.srtLatencyMs),
            ).migratedFromLegacySrtUrl().withSaneStreamNumerics(),
        )
    }.filterNotNull().distinctBy { it.id }
}.getOrDefault(emptyList())

/**
 * [JSONObject.optString] reads the literal string `"null"` for a key serialized with a
 * `null` JSON value. This guards against that; null keys fall back to [fallback] instead.
 */
private fun JSONObject.stringOrDefault(key: String, fallback: String): String =
    if (isNull(key)) fallback else optString(key, fallback)

const val DEFAULT_PROFILE_NAME = "Default"

@Singleton
class StreamSettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val ds: DataStore<Preferences> = context.streamSettingsDataStore

    val profiles: Flow<List<StreamProfile>> = ProfilesFlow(ds.data, this)

    val selectedProfileId: Flow<String?> = SelectedIdFlow(ds.data, this)

    /** Settings of the currently selected profile (never emits a missing selection). */
    val activeSettings: Flow<StreamSettings> = SettingsFlow(ds.data, this)

    suspend fun upsertProfile(profile: StreamProfile) {
        ds.edit { p ->
            val list = readProfiles(p).toMutableList()
            val i = list.indexOfFirst { it.id == profile.id }
            // Replacing in place keeps the list order, so the fallback to the first profile stays
            // the same after an edit. New ids are appended at the end.
            if (i >= 0) list[i] = profile else list.add(profile)
            p[KEY_PROFILES] = profilesToJson(list)
        }
    }

    suspend fun addAndSelectProfile(profile: StreamProfile) {
        ds.edit { p ->
            val list = readProfiles(p).toMutableList()
            list.add(profile)
            p[KEY_PROFILES] = profilesToJson(list)
            p[KEY_SELECTED_ID] = profile.id
        }
    }

    suspend fun deleteProfile(id: String) {
        ds.edit { p ->
            val list = readProfiles(p)
            val next = list.filterNot { it.id == id }
            // Deleting an unknown id, or the last remaining profile, leaves the stored data
            // untouched. The selection moves to the first remaining profile only when the deleted
            // profile was the selected one.
            if (next.size == list.size || next.isEmpty()) return@edit // never empty
            p[KEY_PROFILES] = profilesToJson(next)
            if (p[KEY_SELECTED_ID] == id) p[KEY_SELECTED_ID] = next.first().id
        }
    }

    suspend fun selectProfile(id: String) {
        ds.edit { p ->
            p[KEY_PROFILES] = profilesToJson(readProfiles(p)) // persist the current (possibly synthesized) list
            p[KEY_SELECTED_ID] = id
        }
    }

    // Config backup export/import
    suspend fun exportProfilesJson(): String = profilesToJson(readProfiles(ds.data.first()))

    suspend fun exportSelectedId(): String? = selectedProfileId.first()

    /**
     * Restore profiles from a backup. No-op if [profilesJson] has no usable profiles
     * (never wipes current config with an empty list). The selection is restored only
     * if it still exists in the imported set, otherwise it falls back to the first.
     */
    suspend fun importProfilesJson(profilesJson: String, selectedId: String?) {
        val imported = parseProfiles(profilesJson)
        // Parsing happens before the edit, so an unusable backup never opens a write.
        if (imported.isEmpty()) return
        ds.edit { p ->
            p[KEY_PROFILES] = profilesToJson(imported)
            p[KEY_SELECTED_ID] =
                selectedId?.takeIf { id -> imported.any { it.id == id } } ?: imported.first().id
        }
    }

    /** Selected profile, falling back to the first (same rule `activeSettings` uses). */
    internal fun resolveSelected(p: Preferences): StreamProfile? {
        val list = readProfiles(p)
        val sel = p[KEY_SELECTED_ID]
        // An unknown or absent selected id falls back to the first profile. The result is never
        // null here, because readProfiles always yields at least one profile.
        return list.firstOrNull { it.id == sel } ?: list.firstOrNull()
    }

    internal fun readProfiles(p: Preferences): List<StreamProfile> {
        // A stored blob that is missing, malformed, or parses to no valid profile is treated the
        // same way: the profile list is rebuilt from the legacy flat keys. This method never
        // returns an empty list.
        p[KEY_PROFILES]?.let { json -> parseProfiles(json).takeIf { it.isNotEmpty() }?.let { return it } }
        // No usable profile store: synthesize "Default" from the legacy flat keys, in memory.
        // It is persisted on the first save.
        return listOf(StreamProfile(DEFAULT_ID, DEFAULT_NAME, legacySettings(p)))
    }

    /**
     * The legacy keys have no egress or SRT fields, so those fields keep the StreamSettings
     * constructor defaults.
     */
    private fun legacySettings(p: Preferences) = StreamSettings(
        protocol = p[KEY_PROTOCOL]?.let { runCatching { StreamProtocol.valueOf(it) }.getOrNull() }
            ?: StreamSettings().protocol,
        url = p[KEY_URL] ?: StreamSettings().url,
        streamKey = p[KEY_KEY] ?: StreamSettings().streamKey,
        width = p[KEY_WIDTH] ?: StreamSettings().width,
        height = p[KEY_HEIGHT] ?: StreamSettings().height,
        fps = p[KEY_FPS] ?: StreamSettings().fps,
        videoBitrateKbps = p[KEY_VBITRATE] ?: StreamSettings().videoBitrateKbps,
        audioBitrateKbps = p[KEY_ABITRATE] ?: StreamSettings().audioBitrateKbps,
        audioSampleRate = p[KEY_ASAMPLE] ?: StreamSettings().audioSampleRate,
        audioStereo = p[KEY_ASTEREO] ?: StreamSettings().audioStereo,
        codec = p[KEY_CODEC]?.let { runCatching { VideoCodecOption.valueOf(it) }.getOrNull() }
            ?: StreamSettings().codec,
    ).migratedFromLegacySrtUrl().withSaneStreamNumerics()

    /**
     * These key names must match the ones parseProfiles reads. If either side is renamed, that
     * field silently reverts to its default on the next read.
     */
    private fun profilesToJson(list: List<StreamProfile>): String = JSONArray().apply {
        list.forEach { prof ->
            val s = prof.settings
            put(JSONObject()
                .put("id", prof.id).put("name", prof.name)
                .put("protocol", s.protocol.name).put("url", s.url)
                .put("streamKey", s.streamKey)
                .put("width", s.width).put("height", s.height).put("fps", s.fps)
                .put("videoBitrateKbps", s.videoBitrateKbps)
                .put("audioBitrateKbps", s.audioBitrateKbps)
                .put("audioSampleRate", s.audioSampleRate).put("audioStereo", s.audioStereo)
                .put("codec", s.codec.name)
                .put("egress", s.egress.name)
                // SRT fields are written even when the handoff is off.
                .put("srtHandoff", s.srtHandoff)
                .put("srtStreamId", s.srtStreamId)
                .put("srtPassphrase", s.srtPassphrase)
                .put("srtPbkeylen", s.srtPbkeylen)
                .put("srtLatencyMs", s.srtLatencyMs))
        }
    }.toString()

    private companion object {
        // These key names are persisted, and renaming one orphans the data already stored under
        // it.
        val KEY_PROFILES = stringPreferencesKey("profiles_json")
        val KEY_SELECTED_ID = stringPreferencesKey("selected_profile_id")

        // Legacy flat keys from before profiles existed.
        val KEY_PROTOCOL = stringPreferencesKey("protocol")
        val KEY_URL = stringPreferencesKey("url")
        val KEY_KEY = stringPreferencesKey("stream_key")
        val KEY_WIDTH = intPreferencesKey("width")
        val KEY_HEIGHT = intPreferencesKey("height")
        val KEY_FPS = intPreferencesKey("fps")
        val KEY_VBITRATE = intPreferencesKey("video_bitrate_kbps")
        val KEY_ABITRATE = intPreferencesKey("audio_bitrate_kbps")
        val KEY_ASAMPLE = intPreferencesKey("audio_sample_rate")
        val KEY_ASTEREO = booleanPreferencesKey("audio_stereo")
        val KEY_CODEC = stringPreferencesKey("codec")

        // The synthesized profile gets this same id on every read, so selecting it stays valid
        // before it is ever persisted.
        const val DEFAULT_ID = "default"
        const val DEFAULT_NAME = "Default"
    }
}
