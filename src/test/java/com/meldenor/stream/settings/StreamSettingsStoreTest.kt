/*
 * Checks profile persistence in StreamSettingsStore and validation in parseProfiles. Import, add,
 * upsert, select and delete are read back through a second store. Parsing drops bad and repeated
 * entries and brings numbers into range.
 */
package com.meldenor.stream.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamProtocol
import com.meldenor.stream.core.streaming.StreamSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamSettingsStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun profilesAndSelectionAreReadBackByANewStoreWithFallbackToTheFirst() = runBlocking {
        val first = StreamProfile("p1", "One", StreamSettings(url = "rtmp://a"))
        val second = StreamProfile("p2", "Two", StreamSettings(protocol = StreamProtocol.RTMPS, fps = 60))
        val store = StreamSettingsStore(context)
        // The selection passed with the import names no profile, so p1 is chosen.
        store.importProfilesJson("""[{"id":"p1","name":"One","url":"rtmp://a"}]""", "gone")
        assertEquals("p1", store.selectedProfileId.first())
        // p2 becomes selected, which is why the new store's active settings are p2's.
        store.addAndSelectProfile(second)
        // Upserting by id renames p1 in place, keeping it first in the list.
        store.upsertProfile(first.copy(name = "Uno"))

        val again = StreamSettingsStore(context)
        assertEquals(listOf(first.copy(name = "Uno"), second), again.profiles.first())
        assertEquals(second.settings, again.activeSettings.first())
        // A selection that names no profile falls back to the first one.
        again.selectProfile("gone")
        assertEquals("p1", again.selectedProfileId.first())
        assertEquals(first.settings, again.activeSettings.first())
        // The last profile is never deleted.
        again.deleteProfile("p1")
        // Deleting p1 leaves only p2, so deleting p2 is refused.
        again.deleteProfile("p2")
        assertEquals(listOf(second), again.profiles.first())
    }

    @Test
    fun parsedProfilesSkipBadEntriesAndKeepNumbersSane() {
        val parsed = parseProfiles(
            """[{"id":"a","name":null,"width":641,"fps":999,"srtPbkeylen":100},{"name":"no id"},{"id":"a","name":"dup"},7]""",
        )
        assertEquals(listOf(StreamProfile("a", DEFAULT_PROFILE_NAME, StreamSettings(width = 640, fps = 240))), parsed)
        assertEquals(emptyList<StreamProfile>(), parseProfiles("not json"))
    }
}
