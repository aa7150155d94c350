package com.meldenor.stream.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.meldenor.stream.core.streaming.StreamEgress
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamProtocol
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.VideoCodecOption
import org.json.JSONArray
import org.json.JSONObject

internal val Context.streamSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "stream_settings")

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

private fun Int.toEvenDimension(): Int = this - (this % 2)

/**
 * Best-effort JSON parser that turns the stored profiles JSON back into a
 * `List<StreamProfile>`. Entries that are not objects or lack an id are skipped,
 * duplicate ids keep the first entry, and a wholly malformed blob yields an empty list
 * rather than throwing.
 */
fun parseProfiles(json: String): List<StreamProfile> = runCatching {
    val arr = JSONArray(json)
    val fallback = StreamSettings()
    List(arr.length()) { i ->
        val obj = arr.optJSONObject(i) ?: return@List null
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
