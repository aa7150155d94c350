/*
 * Round-trips AppSettingsStore values through DataStore under Robolectric. Setter values are read
 * back through a second store instance, and out-of-range values are clamped on the way. Portable
 * export and import leave out excluded keys, skip mistyped entries and reconcile bitrate bounds. A
 * migration moves the legacy web-source key, and the channel id cache answers only for the slug it
 * was stored under.
 */
package com.meldenor.stream.settings

import android.app.Application
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.gl.BorderMode
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape
import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.core.platform.TwitchTokens
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec
import com.meldenor.stream.core.websource.WebSourceMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// One DataStore serves the whole test run (the app's singleton delegate), so each test sets
// every value it reads back.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppSettingsStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * An enabled https source, so the web-source codec accepts it.
     */
    private val source = WebSource("w1", "Alerts", "https://alerts.example/w", true, WebSourceMode.BOTH)

    /**
     * Builds one entry of the portable format: a type tag under "t" and the value under "v". The
     * tests below use the tags "s" and "i".
     */
    private fun entry(type: String, value: Any) = JSONObject().put("t", type).put("v", value)

    @Test
    fun valuesSetThroughTheSettersAreReadBackByANewStore() = runBlocking {
        val store = AppSettingsStore(context)
        store.setThemeMode(ThemeMode.DARK)
        store.setChatTextSize(ChatTextSize.LARGE)
        store.setTwitchTokens(TwitchTokens("access", "refresh", 123L))
        store.setBorderStyle(BorderStyle(mode = BorderMode.GRADIENT, gradientThirdColor = true, thicknessScale = 9f))
        store.setPipCorner(InsetCorner.TOP_LEFT)
        store.setPipShape(InsetShape.CIRCLE)
        store.setPipMarginH(999)
        store.setLutPreset(LutPreset.WARM)
        store.setOperatorOverlayOpacity(0.1f)
        store.setAdaptiveBounds(5_000, 3_000)
        store.setKeepScreenOn(false)
        store.upsertWebSource(source)
        store.setWebSourceEnabled("w1", false)

        // A new instance reads only what was persisted, not what the first one held in memory.
        val again = AppSettingsStore(context)
        assertEquals(ThemeMode.DARK, again.themeMode.first())
        assertEquals(ThemeMode.DARK, again.themeModeBlocking())
        assertEquals(ChatTextSize.LARGE, again.chatTextSize.first())
        assertEquals(TwitchTokens("access", "refresh", 123L), again.currentTwitchTokens())
        // The 9f thickness scale is stored but comes back clamped to 4f.
        assertEquals(BorderStyle(mode = BorderMode.GRADIENT, gradientThirdColor = true, thicknessScale = 4f), again.borderStyle.first())
        val pip = again.pipLayout.first()
        // A horizontal margin of 999 comes back as PIP_MARGIN_MAX_PX.
        assertEquals(listOf(InsetCorner.TOP_LEFT, InsetShape.CIRCLE, PIP_MARGIN_MAX_PX), listOf(pip.corner, pip.shape, pip.marginHpx))
        assertEquals(LutPreset.WARM, again.lutSelection.first().preset)
        // An opacity of 0.1 is raised to 0.3.
        assertEquals(0.3f, again.operatorOverlayOpacity.first())
        // A min of 5,000 above a max of 3,000 is lowered to 3,000.
        assertEquals(3_000 to 3_000, again.adaptiveMinKbps.first() to again.adaptiveMaxKbps.first())
        assertFalse(again.keepScreenOn.first())
        assertFalse(again.keepScreenOnBlocking())
        assertEquals(listOf(source.copy(enabled = false)), again.webSources.first())

        again.clearTwitchTokens()
        again.removeWebSource("w1")
        // Clears made through the second instance show through the first, so both read the same
        // data.
        assertNull(store.currentTwitchTokens())
        assertEquals(emptyList<WebSource>(), store.webSources.first())
    }

    @Test
    fun exportedSettingsImportBackIntoAFreshStoreButExcludedKeysStayOut() = runBlocking {
        val store = AppSettingsStore(context)
        // The channel is stored trimmed and lowercased, which is why the export holds "chan".
        store.setTwitchChannel(" Chan ")
        store.setVideoStabilization(false)
        store.setAdaptiveBitrateEnabled(false)
        store.setTwitchTokens(TwitchTokens("a", "r", 1L))
        val exported = store.exportPortableSettings()
        // Access tokens are not exported.
        assertFalse(exported.has("twitch_access_token"))
        assertEquals(entry("s", "chan").toString(), exported.getJSONObject("twitch_channel").toString())

        store.setTwitchChannel("other")
        store.setVideoStabilization(true)
        store.setAdaptiveBitrateEnabled(true)
        store.setTwitchTokens(TwitchTokens("a2", "r2", 2L))
        // A token entry is added to the export after the fact; import must ignore it, so the a2/r2
        // tokens stay in place.
        exported.put("twitch_access_token", entry("s", "smuggled"))

        val fresh = AppSettingsStore(context)
        fresh.importPortableSettings(exported)
        // Each imported value overrides the change made since the export.
        assertEquals("chan", fresh.twitchChannel.first())
        assertFalse(fresh.videoStabilization.first())
        assertFalse(fresh.adaptiveBitrateEnabled.first())
        assertFalse(fresh.adaptiveBitrateEnabledBlocking())
        assertEquals(TwitchTokens("a2", "r2", 2L), fresh.currentTwitchTokens())
    }

    @Test
    fun importRenamesLegacyKeysSkipsMistypedEntriesAndReconcilesBounds() = runBlocking {
        val store = AppSettingsStore(context)
        // keepScreenOn starts false. After importing a string "no" for it, it reads true, so the
        // mistyped entry is skipped and the stored false does not survive the import.
        store.setKeepScreenOn(false)
        store.importPortableSettings(
            JSONObject()
                .put("audio_web_sources_json", entry("s", WebSourceCodec.encode(listOf(source))))
                .put("keep_screen_on", entry("s", "no"))
                .put("adaptive_bitrate_min_kbps", entry("i", 9_000))
                .put("adaptive_bitrate_max_kbps", entry("i", 3_000)),
        )
        assertEquals(listOf(source), store.webSources.first())
        assertTrue(store.keepScreenOn.first())
        assertEquals(3_000, store.adaptiveMinKbps.first())

        // The current name wins over the legacy one when a backup holds both.
        store.importPortableSettings(
            JSONObject()
                .put("audio_web_sources_json", entry("s", WebSourceCodec.encode(listOf(source))))
                .put("web_sources_json", entry("s", "[]")),
        )
        assertEquals(emptyList<WebSource>(), store.webSources.first())

        val legacy = stringPreferencesKey("audio_web_sources_json")
        val current = stringPreferencesKey("web_sources_json")
        // When both keys exist, the migration drops the legacy one and keeps the current value.
        // When only the legacy key exists, its value moves to the current key.
        val migrated = webSourcesKeyRenameMigration.migrate(preferencesOf(legacy to "old", current to "new"))
        assertEquals(null to "new", migrated[legacy] to migrated[current])
        assertEquals("old", webSourcesKeyRenameMigration.migrate(preferencesOf(legacy to "old"))[current])
    }

    @Test
    fun kickIdCacheServesOnlyTheSlugItWasResolvedFor() = runBlocking {
        val ids = KickChannelIds("12", "34")
        // A slug containing the '|' that separates the cached fields still round-trips.
        assertEquals(ids, decodeKickIdCache("a|b", encodeKickIdCache("a|b", ids)))
        // A cache stored for another slug, one with an empty second id, and one without separators
        // all give null.
        assertNull(decodeKickIdCache("other", "slug|12|34"))
        assertNull(decodeKickIdCache("slug", "slug|12|"))
        assertNull(decodeKickIdCache("slug", "slug12"))

        val store = AppSettingsStore(context)
        store.setKickSlug("slug")
        // The unconfirmed flag is stored and returned alongside the ids.
        store.cacheChannelIds("slug", ids, confirmed = false)
        assertEquals(ids to false, store.cachedChannelIds("slug"))
        // The slug is normalised to trimmed lower case, so the cache still belongs to it.
        // Switching to another slug drops the cache.
        store.setKickSlug(" SLUG ")
        assertEquals("slug", store.kickSlug.first())
        assertEquals(ids to false, store.cachedChannelIds("slug"))
        store.setKickSlug("next")
        assertNull(store.cachedChannelIds("slug"))
    }
}
