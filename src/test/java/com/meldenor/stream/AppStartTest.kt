package com.meldenor.stream

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioRecord
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.streaming.StreamProtocol
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.update.UpdateStatus
import com.meldenor.stream.service.StreamingService
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.stubs.UpdateServer
import com.meldenor.stream.stubservers.SrtListener
import com.meldenor.stream.update.UpdateViewModel
import com.meldenor.stubs.StubCameras
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

/** The app as it starts: MeldeNorApp, its Hilt component, MainActivity and AppRoot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * The empty rule owns no activity; each test launches its own through ActivityScenario, and
     * the rule finds that composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the served update manifest and is deleted after each test.
     */
    @get:Rule val dir = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs before every test, so each launch finds stub cameras and both permissions already
     * granted.
     */
    @Before
    fun cameras() {
        StubCameras.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Uses the same intent a launcher would; the !! fails the test if the package declares no
     * launcher activity.
     */
    private fun launch(): ActivityScenario<Activity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Collects a node's text and content descriptions, then those of all its children recursively,
     * in tree order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            node.children.flatMap { texts(it) }

    /** Also the README's start run: prints the first screen's texts and writes its picture. */
    @Test
    fun launcherIntentOpensThePreviewScreen() {
        // Confirms that the manifest's application class is in use rather than a plain
        // Application.
        assertTrue(app is MeldeNorApp)
        launch().use { scenario ->
            lateinit var activity: Activity
            // onActivity runs its block on the main thread; lateinit carries the activity out of
            // it.
            scenario.onActivity { activity = it }
            assertTrue(activity is MainActivity)
            // The Settings button's presence shows that the first screen has composed.
            compose.onNodeWithContentDescription("Settings").assertExists()
            // useUnmergedTree keeps each child's own text, so the printout lists every label
            // separately.
            val shown = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
            println("First screen shows: " + shown.joinToString(" | "))
            // The relative path resolves against the test's working directory; mkdirs creates the
            // folder if it is missing.
            val png = File("target/start/first-screen.png").apply { parentFile.mkdirs() }
            val view = activity.window.decorView
            // Draws the decor view into an ARGB bitmap of its current size; createBitmap throws if
            // that size is zero.
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            // PNG is lossless, so the quality value of 100 has no effect.
            png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("First screen picture: ${png.absolutePath}")
        }
    }

    @Test
    fun settingsEntriesOpenEachScreenAndBackReturns() {
        launch().use { scenario ->
            val back = { scenario.onActivity { (it as MainActivity).onBackPressedDispatcher.onBackPressed() } }
            // Opens the settings menu from the first screen.
            compose.onNodeWithContentDescription("Settings").performClick()
            listOf("Stream profiles", "Appearance", "Chat", "Web sources", "Adaptive bitrate", "Display",
                "Picture in picture", "Colour grade", "Backup", "Updates").forEach { entry ->
                compose.onNodeWithText(entry).performScrollTo().performClick()
                // Lets navigation settle before the check of what is shown.
                compose.waitForIdle()
                // The menu is gone while the entry's screen shows, and back brings it again.
                compose.onNodeWithText("Settings").assertDoesNotExist()
                back()
                compose.onNodeWithText("Settings").assertExists()
            }
            // A second back leaves the menu for the first screen.
            back()
            compose.onNodeWithContentDescription("Settings").assertExists()
        }
    }

    @Test
    fun liveStreamPutsUpTheNotificationWhoseActionsStopAndExit() {
        // The listener accepts the SRT connection on a local port, and use closes it when the
        // block ends.
        SrtListener().use { srt ->
            launch().use { scenario ->
                lateinit var activity: MainActivity
                scenario.onActivity { activity = it as MainActivity }
                val controller = activity.streamController
                // Kept as a lambda so the second live run starts with the same settings.
                val live = { controller.start(StreamSettings(StreamProtocol.SRT, "127.0.0.1:${srt.port}", videoBitrateKbps = 1000)) }
                live()
                // Streaming starts asynchronously; idling the main looper for up to 15 s lets
                // main-thread callbacks run until the state is Live.
                idleMainUntil(15_000) { controller.state.value is StreamState.Live }
                // StreamForegroundManager starts the service while live.
                val started = shadowOf(app).nextStartedService
                // nextStartedService takes the next intent passed to startService, and that intent
                // must name StreamingService.
                assertEquals(StreamingService::class.java.name, started.component?.className)
                // Robolectric only records started services, so the test builds and creates one
                // from that intent to read its foreground notification.
                val service = Robolectric.buildService(StreamingService::class.java, started).create().get()
                val notification = shadowOf(service).lastForegroundNotification
                // Order matters: index 0 is used below as stop and index 1 as exit.
                assertEquals(listOf("Stop stream", "Exit"), notification.actions.map { it.title.toString() })

                // Firing the stop action's PendingIntent must bring the controller back to Idle.
                notification.actions[0].actionIntent.send()
                idleMainUntil(15_000) { controller.state.value == StreamState.Idle }
                assertEquals(StreamState.Idle, controller.state.value)

                // The stream is started again so that the exit action is tried from a live state.
                live()
                idleMainUntil(15_000) { controller.state.value is StreamState.Live }
                notification.actions[1].actionIntent.send()
                // Exit must both stop the stream and finish the activity, so the wait covers both
                // conditions.
                idleMainUntil(15_000) { controller.state.value == StreamState.Idle && activity.isFinishing }
                assertTrue(activity.isFinishing)
                assertEquals(StreamState.Idle, controller.state.value)
            }
        }
    }

    @Test
    fun theStreamRecordsFromAUsbInputElseAWiredHeadset() {
        var record: AudioRecord? = null
        // The provider receives each AudioRecord the app creates; keeping it lets the test read
        // which input device the app preferred.
        ShadowAudioRecord.setSourceProvider { record = it; object : ShadowAudioRecord.AudioRecordSource {} }
        // Builds an input device of the given type and sets its port's role to source by
        // reflection, so the device counts as an input.
        val input = { type: Int ->
            AudioDeviceInfoBuilder.newBuilder().setType(type).build()
                .also { ReflectionHelpers.setField(ReflectionHelpers.getField(it, "mPort"), "mRole", AudioPort.ROLE_SOURCE) }
        }
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val headset = input(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        val usb = input(AudioDeviceInfo.TYPE_USB_DEVICE)
        // At start only the headset is attached, so it must be the first choice.
        audio.addInputDevice(headset, true)
        SrtListener().use { srt ->
            launch().use { scenario ->
                lateinit var activity: MainActivity
                scenario.onActivity { activity = it as MainActivity }
                val controller = activity.streamController
                controller.start(StreamSettings(StreamProtocol.SRT, "127.0.0.1:${srt.port}", videoBitrateKbps = 1000))
                // Waits for the stream to be live and for an AudioRecord to have been created.
                idleMainUntil(15_000) { controller.state.value is StreamState.Live && record != null }
                assertSame(headset, record!!.preferredDevice)
                // A USB input plugged in while live takes over.
                audio.addInputDevice(usb, true)
                // Identity comparison: waits until the app has switched the preferred device to
                // this exact USB device.
                idleMainUntil(15_000) { record!!.preferredDevice === usb }
                assertSame(usb, record!!.preferredDevice)
                controller.stop()
            }
        }
        // Resets the static source provider that was set at the top of the test.
        ShadowAudioRecord.clearSource()
    }

    /** Launches the app, waits until its update status [settled] (at most 3 s), and tells whether the update prompt shows. */
    private fun launchPromptsForAnUpdate(settled: (UpdateStatus) -> Boolean): Boolean = launch().use { scenario ->
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it as MainActivity }
        // awaitValue returns after 3 s even if settled never holds, so the prompt check below
        // still runs.
        ViewModelProvider(activity)[UpdateViewModel::class.java].status.awaitValue(3_000, settled)
        compose.waitForIdle()
        // True if any node shows the update prompt's text.
        compose.onAllNodesWithText("Update available").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun launchPromptsForANewerVersionOnlyWithTheAutoCheckOn() {
        val manifest = File(dir.newFolder("dl"), "manifest.json")
        // serve(n) writes a manifest whose versionCode and buildEpoch are n above this build's
        // own, so 1 serves a newer build and 0 the same one.
        val serve = { newer: Int ->
            manifest.writeText(
                """{"versionCode": ${BuildConfig.VERSION_CODE + newer}, "versionName": "next", "apkUrl": "https://downloads.example/dl/app.apk", "buildEpoch": ${BuildConfig.BUILD_EPOCH + newer}}""",
            )
        }
        // UpdateServer is given the temporary folder as its root, and the manifest lives in its dl
        // folder.
        UpdateServer(dir.root).use {
            serve(1)
            // Before the auto check is enabled, no prompt may show even though the served version
            // is newer; the wait runs the full 3 s if the status never leaves Idle.
            assertFalse(launchPromptsForAnUpdate { it !is UpdateStatus.Idle })
            // Writes the setting straight to the store; runBlocking ensures it is saved before the
            // next launch.
            runBlocking { AppSettingsStore(app).setAutoUpdateCheckEnabled(true) }
            serve(0)
            // For the same version the status must reach UpToDate, with no prompt.
            assertFalse(launchPromptsForAnUpdate { it is UpdateStatus.UpToDate })
            serve(1)
            // For a newer version with the check on, the status must reach Available and the
            // prompt must show.
            assertTrue(launchPromptsForAnUpdate { it is UpdateStatus.Available })
        }
    }
}
