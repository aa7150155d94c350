/*
 * Checks when WhatsNewViewModel exposes changelog text. After an update it shows the current
 * version's section once, and dismissing it records that version as seen. show() brings the
 * section back on demand, and opting out hides it even when a newer section exists.
 */
package com.meldenor.stream.whatsnew

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.BuildConfig
import com.meldenor.stream.awaitValue
import com.meldenor.stream.idleMainUntil
import com.meldenor.stream.settings.AppSettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// One DataStore serves the whole test run (the app's singleton delegate): each step sets what it reads.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WhatsNewViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = AppSettingsStore(context)
    /**
     * This is the heading the shown changelog must start with, built from the running build's
     * version name and code.
     */
    private val thisVersion = "## ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    /** The view model writes in its own (main) scope: the main looper runs until the store holds [value]. */
    private fun <T> Flow<T>.awaitStored(value: T) = idleMainUntil { runBlocking { first() } == value }

    @Test
    fun showsTheSectionsNewerThanTheLastSeenVersionOnceAndNotWhenOptedOut() {
        runBlocking {
            store.setWhatsNewOptOut(false)
            // The last seen version is one below this build, so this build's section counts as
            // new.
            store.setWhatsNewLastSeenVersion(BuildConfig.VERSION_CODE - 1)
        }
        val updated = WhatsNewViewModel(context, store)
        // Waits until a changelog arrives, then checks that its first line is this version's
        // heading.
        assertEquals(thisVersion, updated.changelog.awaitValue { it != null }?.lines()?.first())
        updated.dismiss()
        store.whatsNewLastSeenVersion.awaitStored(BuildConfig.VERSION_CODE)
        val seen = WhatsNewViewModel(context, store)
        // A view model made after the dismissal must show nothing within one second.
        assertNull(seen.changelog.awaitValue(1_000) { it != null })
        seen.show()
        // show() is expected to fill the changelog at once, since its value is read without
        // waiting.
        assertEquals(thisVersion, seen.changelog.value?.lines()?.first())

        runBlocking { store.setWhatsNewLastSeenVersion(BuildConfig.VERSION_CODE - 1) }
        // The version is reset so it looks new again, which leaves the opt-out as the only reason
        // for an empty changelog.
        seen.setOptOut(true)
        store.whatsNewOptOut.awaitStored(true)
        assertNull(WhatsNewViewModel(context, store).changelog.awaitValue(1_000) { it != null })
    }
}
