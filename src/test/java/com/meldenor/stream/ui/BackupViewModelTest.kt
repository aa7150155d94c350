/*
 * Exercises BackupViewModel's export and import of both settings stores through content URIs
 * served by Robolectric's shadow ContentResolver. The test writes settings, exports them with a
 * staged password and captures the written bytes. It then offers those bytes back as two inputs,
 * one intact and one cut short. After changing the settings, it imports three times: with the
 * wrong password, from the cut file, and with the right password. Only the last import may put the
 * saved settings back. Every step waits for the view model's state to leave Working before
 * asserting on it.
 */
package com.meldenor.stream.ui

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.awaitMain
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.SettingsBackupManager
import com.meldenor.stream.settings.StreamSettingsStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupViewModelTest {

    /**
     * The view model is given the same two store instances the test writes and reads, so the
     * settings it exports and restores are the ones asserted on below.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val appSettings = AppSettingsStore(context)
    private val streamSettings = StreamSettingsStore(context)
    private val viewModel = BackupViewModel(context, SettingsBackupManager(appSettings, streamSettings))
    /**
     * No provider backs these URIs; the shadow resolver answers for them once streams are
     * registered below.
     */
    private val backup = Uri.parse("content://documents/settings.backup")
    private val damaged = Uri.parse("content://documents/damaged.backup")

    @Test
    fun exportedBackupImportsBackOnlyWithItsPasswordAndIntact() = runBlocking {
        appSettings.setTwitchChannel("meldenor")
        streamSettings.addAndSelectProfile(StreamProfile("bike", "Bike"))
        val saved = ByteArrayOutputStream()
        // Captures everything the export writes to backup in memory, so the same bytes can be
        // replayed as import input.
        shadowOf(context.contentResolver).registerOutputStream(backup, saved)
        // The password is staged before exportTo, which takes no password of its own.
        viewModel.stageExportPassword("hunter2".toCharArray())
        viewModel.exportTo(backup)
        assertTrue(settle() is BackupViewModel.State.Success)
        offer(backup, saved.toByteArray())
        // The damaged copy is the exported file with its last 40 bytes removed, so it ends
        // mid-content.
        offer(damaged, saved.toByteArray().dropLast(40).toByteArray())

        // These changes come after the export, so a successful import shows up as the channel and
        // profile list going back to the exported state.
        appSettings.setTwitchChannel("someone-else")
        streamSettings.addAndSelectProfile(StreamProfile("walk", "Walk"))
        viewModel.import(backup, "hunter3".toCharArray())
        assertEquals(BackupViewModel.State.Error("Wrong password, or the file is corrupted."), settle())

        viewModel.import(damaged, "hunter2".toCharArray())
        assertEquals(BackupViewModel.State.Error("That file isn't a valid backup."), settle())
        // A failed import must leave the current settings as they were.
        assertEquals("someone-else", appSettings.twitchChannel.first())

        viewModel.import(backup, "hunter2".toCharArray())
        assertTrue(settle() is BackupViewModel.State.Success)
        assertEquals("meldenor", appSettings.twitchChannel.first())
        assertEquals("bike", streamSettings.selectedProfileId.first())
        // The restore replaces the profile list rather than merging it: "walk" was added after the
        // export and must be gone.
        assertTrue(streamSettings.profiles.first().none { it.id == "walk" })
    }

    /**
     * The supplier builds a fresh stream over the same bytes on every open, so backup can be read
     * by both the failed and the successful import.
     */
    private fun offer(uri: Uri, bytes: ByteArray) =
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }

    /**
     * takeIf turns Working into null, so awaitMain keeps getting null until an export or import
     * has finished, and the settled state is returned.
     */
    private fun settle() = awaitMain { viewModel.state.value.takeIf { it != BackupViewModel.State.Working } }
}
