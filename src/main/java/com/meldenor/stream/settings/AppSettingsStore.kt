package com.meldenor.stream.settings

import android.content.Context

import androidx.datastore.core.DataMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * Renames the legacy catalogue blob from `audio_web_sources_json`
 * to `web_sources_json`. An existing `web_sources_json` value is kept.
 */
val webSourcesKeyRenameMigration = object : DataMigration<Preferences> {
    private val legacy = stringPreferencesKey("audio_web_sources_json")
    private val current = stringPreferencesKey("web_sources_json")
    override suspend fun shouldMigrate(currentData: Preferences): Boolean =
        currentData[legacy] != null
    override suspend fun migrate(currentData: Preferences): Preferences {
        val prefs = currentData.toMutablePreferences()
        val old = currentData[legacy]
        if (old != null && currentData[current] == null) {
            prefs[current] = old
        }
        prefs.remove(legacy)
        return prefs
    }
    override suspend fun cleanUp() {}
}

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
    val last = cached.lastIndexOf('|')
    val first = if (last > 0) cached.lastIndexOf('|', last - 1) else -1
    if (first <= 0) return null
    val s = cached.substring(0, first)
    val chatroom = cached.substring(first + 1, last)
    val channel = cached.substring(last + 1)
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
