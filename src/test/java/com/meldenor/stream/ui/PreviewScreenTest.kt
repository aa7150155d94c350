/*
 * Runs PreviewScreen in Compose under Robolectric with its view models built by hand from the same
 * factories the app uses. The init block grants the mic permission, installs a silent audio source
 * and the stub cameras, and writes settings plus two profiles that stream to a local SRT listener.
 * showPreview then builds the view models in a test-owned ViewModelStore, sets the content and
 * waits for the camera feed. Tests click nodes and check the view model's flows, the window flags
 * and the renderer, read by reflection. tearDown clears the models before it deletes the profiles
 * and closes the listeners.
 */
package com.meldenor.stream.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.camera.CameraModule
import com.meldenor.stream.core.camera.CameraRepositoryImpl
import com.meldenor.stream.core.camera.DualCameraController
import com.meldenor.stream.core.camera.SingleCameraController
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.core.gl.DualCameraGLRenderer
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.streaming.AndroidDefaultNetworkWatcher_Factory
import com.meldenor.stream.core.streaming.AndroidMicAudioSource_Factory
import com.meldenor.stream.core.streaming.AndroidNetworkBinderFactory_Factory
import com.meldenor.stream.core.streaming.AndroidRecordAudioPermission_Factory
import com.meldenor.stream.core.streaming.HandlerMainThreadExecutor_Factory
import com.meldenor.stream.core.streaming.RealSrtlaSenderFactory_Factory
import com.meldenor.stream.core.streaming.RootEncoderStreamController_Factory
import com.meldenor.stream.core.streaming.RootEncoderStreamSessionFactory_Factory
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamProtocol
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.overlay.DeviceStatsMonitor
import com.meldenor.stream.overlay.MicLevelMonitor
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.StreamSettingsStore
import com.meldenor.stream.stubservers.SrtListener
import com.meldenor.stream.twitch.TwitchAuth
import com.meldenor.stream.twitch.TwitchHelix
import com.meldenor.stream.twitch.TwitchModule
import com.meldenor.stubs.RumbleStandIn
import com.meldenor.stubs.StubCameras
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

// The preview as the app joins it: PreviewScreen over PreviewViewModel with two shadow cameras, the
// renderer stand-in, the streaming controller sending to a loopback SRT listener, and the chat and
// status view models (a Rumble stand-in feeds chat). Landscape, as a phone streams.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w800dp-h400dp-land", shadows = [ShadowThermalPowerManager::class, ShadowMainLooperToast::class])
class PreviewScreenTest {
    /**
     * The settings stores persist across tests in this application, so every setting a test
     * depends on is written here or in the test.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The compose rule's host activity, which this app's manifest does not declare. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    /**
     * Order 1 makes the compose rule start after hostActivity has registered ComponentActivity,
     * which it needs in order to launch it.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val store = AppSettingsStore(app)
    private val streamStore = StreamSettingsStore(app)
    /**
     * Receives the stream; its port goes into both profiles, and its byte count shows the stream
     * actually sent data.
     */
    private val srt = SrtListener()
    private val rumble = RumbleStandIn()
    /**
     * Owned by the test, so the view models survive setActive changes and end only when tearDown
     * clears them.
     */
    private val viewModels = ViewModelStore()
    /**
     * One camera manager instance is shared by the repository and both camera controllers.
     */
    private val manager = CameraModule.provideCameraManager(app)
    private lateinit var preview: PreviewViewModel

    init {
        // Granted up front so code that checks RECORD_AUDIO finds it held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A silent microphone that reads at a device's pace.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Reports every requested sample as read without filling the buffer, and sleeps 10
                 * ms so reads arrive at a steady pace rather than in a tight loop.
                 */
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int =
                    size.also { Thread.sleep(10) }
            }
        }
        StubCameras.install(app)
        // Blanking Kick and Twitch and disabling YouTube, Rumble and speech keeps every chat
        // source idle unless a test turns one on.
        runBlocking {
            store.setKickSlug("")
            store.setTwitchChannel("")
            store.setYoutubeChatEnabled(false)
            store.setRumbleChatEnabled(false)
            store.setChatTtsEnabled(false)
            // SRT to localhost at 2000 kbps; the second profile differs only in its 3000 kbps
            // bitrate, which the restart check looks for.
            val toListener = StreamSettings(StreamProtocol.SRT, "127.0.0.1:${srt.port}", videoBitrateKbps = 2000)
            streamStore.addAndSelectProfile(StreamProfile(PROFILE_ID, "Field", toListener))
            // upsertProfile adds Backup without selecting it, so Field stays selected and is the
            // profile the first Go Live uses.
            streamStore.upsertProfile(StreamProfile(OTHER_PROFILE_ID, "Backup", toListener.copy(videoBitrateKbps = 3000)))
        }
    }

    @After
    fun tearDown() {
        // Clearing the view models first ends their work while the servers are still up; idling
        // the main looper runs whatever that posts there.
        viewModels.clear()
        shadowOf(Looper.getMainLooper()).idle()
        // Both profiles are deleted because the store outlives this test.
        runBlocking { streamStore.deleteProfile(PROFILE_ID); streamStore.deleteProfile(OTHER_PROFILE_ID) }
        srt.close()
        rumble.close()
        ShadowAudioRecord.clearSource()
    }

    /**
     * The factory ignores modelClass and returns whatever create builds, so one helper serves
     * every type. Asking for ViewModel::class.java and casting lets the key alone choose the
     * model, and a second call with the same key returns the held instance.
     */
    private fun <T : ViewModel> held(key: String, create: () -> T): T = ViewModelProvider(
        viewModels,
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>): V = create() as V
        },
    )[key, ViewModel::class.java] as T

    /** PreviewScreen with its view models built as the app's components build them. */
    private fun showPreview() {
        preview = held("preview") {
            PreviewViewModel_Factory.newInstance(
                CameraRepositoryImpl(manager),
                DualCameraController(manager, Provider { SingleCameraController(manager) }),
                RootEncoderStreamController_Factory.newInstance(
                    RootEncoderStreamSessionFactory_Factory.newInstance(app),
                    AndroidNetworkBinderFactory_Factory.newInstance(app),
                    RealSrtlaSenderFactory_Factory.newInstance(),
                    AndroidDefaultNetworkWatcher_Factory.newInstance(app),
                    HandlerMainThreadExecutor_Factory.newInstance(),
                    AndroidRecordAudioPermission_Factory.newInstance(app),
                    AndroidMicAudioSource_Factory.newInstance(app),
                ),
                streamStore, store, DeviceStatsMonitor(app),
                MicLevelMonitor(app, AndroidMicAudioSource_Factory.newInstance(app)), CompositorEngineHolder(),
            )
        }
        // One TwitchAuth is shared by the Twitch chat model and its Helix client.
        val auth = TwitchAuth(store)
        val kick = held("kick") { KickChatViewModel(store, ThirdPartyEmoteFetcher(OkHttpClient())) }
        val twitch = held("twitch") {
            TwitchChatViewModel(store, auth, TwitchHelix(auth, TwitchModule.provideTwitchHttpClient()), ThirdPartyEmoteModule.provideThirdPartyEmoteFetcher())
        }
        val rumbleModel = held("rumble") { RumbleStatusViewModel(store) }
        val youtube = held("youtube") { YouTubeChatViewModel(store) }
        val youtubeStatus = held("youtubeStatus") { YouTubeStatusViewModel(store) }
        compose.setContent { PreviewScreen(preview, kick, twitch, rumbleModel, youtube, youtubeStatus, onOpenSettings = {}) }
        // configA is set once the first camera is configured, so the screen has a feed before any
        // test touches it.
        await("the feed") { preview.uiState.value.configA != null }
    }

    /** Runs the main looper, its clock and the composition's alongside the camera, GL and network threads until [done]. */
    private fun await(what: String, done: () -> Boolean) {
        // Each pass moves the main looper and the compose clock 50 ms and then sleeps 20 ms for
        // the camera, GL and network threads. check throws after 20 seconds of wall time.
        // waitForIdle afterwards lets the composition catch up before the caller asserts.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    /**
     * Reads the engine's private renderer field; this only works while preview.engine.value is
     * non-null.
     */
    private fun renderer() = ReflectionHelpers.getField<DualCameraGLRenderer>(preview.engine.value, "renderer")

    /**
     * Restricting the match to dialogs picks the confirming button when the screen shows a button
     * with the same text, as with "End stream".
     */
    private fun clickInDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun windowKeepsScreenOn() =
        compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun goLiveAsksStreamsWithHudFiguresRestartsForAnotherProfileAndEndStreamAsksAndStops() {
        // With the setting off, the keep-screen-on flag can only come from the stream being live.
        runBlocking { store.setKeepScreenOn(false) }
        showPreview()
        assertFalse(windowKeepsScreenOn())
        compose.onNodeWithContentDescription("Mute microphone").assertExists()
        // The button names the selected profile; pressing it only asks, so the state is still Idle
        // until the dialog is confirmed.
        compose.onNodeWithText("Go Live · Field").performClick()
        compose.onNodeWithText("Go live?").assertExists()
        assertEquals(StreamState.Idle, preview.streamState.value)
        clickInDialog("Go Live")
        // An RTT figure appears only once the SRT link reports uplink stats, so this waits for a
        // connected stream.
        await("uplink figures") { preview.uplinkStats.value?.rttMs != null && preview.streamState.value is StreamState.Live }
        compose.onNodeWithText("SRT/HEVC", substring = true).assertExists()
        compose.onNodeWithText("RTT", substring = true).assertExists()
        compose.onNodeWithText("● LIVE 0:", substring = true).assertExists()
        // While streaming, the renderer has an encoder target to draw into.
        assertTrue(renderer().encoderTarget != null)
        // Live keeps the screen on even though the setting is off.
        assertTrue(windowKeepsScreenOn())
        // Off screen while live, the cameras and compositor keep feeding the stream.
        preview.setActive(false)
        await("a frame off screen") { preview.engine.value != null && preview.streamState.value is StreamState.Live }
        preview.setActive(true)

        // Another profile picked while live applies on a restart, when asked for.
        compose.onNodeWithText("Field").performClick()
        compose.onNodeWithText("Backup").performClick()
        await("the restart prompt") { preview.restartToApplyPending.value }
        clickInDialog("Restart now")
        await("the restarted stream") {
            // The restarted stream uses Backup's 3000 kbps and is live again.
            preview.streamController.streamedSettings.value?.videoBitrateKbps == 3000 && preview.streamState.value is StreamState.Live
        }

        // End stream offers privacy first: live stays up, camera and mic go dark until Resume.
        compose.onNodeWithText("End stream").performClick()
        clickInDialog("Privacy")
        await("privacy") { renderer().privacyActive && preview.muted.value }
        compose.onNodeWithText("Resume").performClick()
        await("resume") { !renderer().privacyActive && !preview.muted.value }
        assertTrue(preview.streamState.value is StreamState.Live)

        compose.onNodeWithText("End stream").performClick()
        compose.onNodeWithText("End stream?").assertExists()
        clickInDialog("End stream")
        // After the confirmed end the stream is Idle; the listener must have received bytes during
        // the session.
        await("idle") { preview.streamState.value == StreamState.Idle }
        assertTrue(srt.bytesReceived.get() > 0)
        // The button now names Backup, which the picker left selected.
        compose.onNodeWithText("Go Live · Backup").assertExists()
        assertFalse(windowKeepsScreenOn())
        // With the setting on, the screen stays on while idle too.
        runBlocking { store.setKeepScreenOn(true) }
        await("the screen kept on") { windowKeepsScreenOn() }
    }

    @Test
    fun mutePairSwapInsetCornerLightAndLockChangeWhatTheViewModelAndEngineHold() {
        showPreview()
        // The content description flips to "Unmute microphone" once muted.
        compose.onNodeWithContentDescription("Mute microphone").performClick()
        await("mute") { preview.muted.value }
        compose.onNodeWithContentDescription("Unmute microphone").assertExists()

        // "Back 0" opens the camera choices; "Dual 0 + 1" needs both feeds and puts the renderer
        // in dual mode.
        compose.onNodeWithText("Back 0").performClick()
        compose.onNodeWithText("Dual 0 + 1").performClick()
        await("both feeds") { preview.uiState.value.configB != null && renderer().dualMode }
        assertEquals(PreviewMode.DUAL, preview.uiState.value.mode)

        // The swap moves feed 1 into the main slot, and the button's label follows.
        compose.onNodeWithText("Main: A").performClick()
        await("the swap") { renderer().mainFeed == 1 }
        compose.onNodeWithText("Main: B").assertExists()
        // The corner button cycles from bottom right to bottom left, in both the renderer and the
        // UI state.
        compose.onNodeWithText("Inset: bottom right").performClick()
        await("the corner") { renderer().insetCorner == InsetCorner.BOTTOM_LEFT }
        assertEquals(InsetCorner.BOTTOM_LEFT, preview.uiState.value.insetCorner)
        // The front camera has no torch: the light is the screen's and the compositor's.
        compose.onNodeWithText("Light").performClick()
        await("the fill light") { renderer().fillLight }
        assertEquals(1f, compose.activity.window.attributes.screenBrightness)

        // Locked, the controls take no touch until Done.
        compose.onNodeWithText("UI").performTouchInput { longClick() }
        // The opacity slider goes no lower than the store keeps.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        // Dragging the slider to 0 still reads 30%.
        compose.onNodeWithText("Overlay opacity 30%").assertExists()
        compose.onNodeWithText("\uD83D\uDD12  Lock screen").performClick()
        // While locked, the tap does nothing: mainSlot stays 1 from the earlier swap.
        compose.onNodeWithText("Main: B").performClick()
        compose.waitForIdle()
        assertEquals(1, preview.uiState.value.mainSlot)
        compose.onNodeWithText("Done").performClick()
        // After Done the same tap swaps back to slot 0.
        compose.onNodeWithText("Main: B").performClick()
        await("the swap back") { preview.uiState.value.mainSlot == 0 }

        // Off screen and not streaming, the compositor is let go.
        preview.setActive(false)
        // Not streaming and inactive, the engine is released, so engine.value goes null.
        await("the release") { preview.engine.value == null }
    }

    @Test
    fun chatLinesFedToAPlatformAppearInTheOverlay() {
        // The Rumble server gets a viewer count and one chat line, and the settings point Rumble
        // chat at it before the preview is shown.
        rumble.viewers = 12
        rumble.say("Ann", "hello from the field", "2024-05-01T10:00:05+00:00")
        runBlocking { store.setRumbleApiUrl(rumble.url); store.setRumbleChatEnabled(true) }
        showPreview()
        await("the chat line") {
            // Matched by substring, since the overlay's text node may hold more than the message
            // itself.
            compose.onAllNodesWithText("hello from the field", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Ann", substring = true).assertExists()
    }

    @Test
    fun aTapSavesAFrameAndALongPressAShotAfterTheCountdown() {
        // Registers GalleryProvider under the MediaStore authority, so images saved through
        // MediaStore land in its list.
        val gallery = Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        showPreview()
        // A tap saves the current frame; a long press starts a countdown from 3 before it saves a
        // second image.
        compose.onRoot().performTouchInput { click(center) }
        await("the frame") { ShadowToast.getTextOfLatestToast()?.startsWith("Frame saved") == true }
        compose.onRoot().performTouchInput { longClick(center) }
        compose.onNodeWithText("3").assertExists()
        await("the shot") { ShadowToast.getTextOfLatestToast() == "Marketing shot saved to gallery" }
        // One image per save, and each one must have bytes written to it.
        assertEquals(2, gallery.saved.size)
        assertTrue(gallery.saved.all { it.size() > 0 })
    }

    /** The gallery: keeps the bytes of each image written through MediaStore. */
    class GalleryProvider : ContentProvider() {
        val saved = ArrayList<ByteArrayOutputStream>()
        override fun onCreate() = true
        /**
         * Each insert returns the collection URI with the next index appended and registers a
         * supplier that always hands back the same buffer. Whatever the app writes to that item
         * therefore ends up in saved.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${saved.size}").also { item ->
            val bytes = ByteArrayOutputStream().also { saved += it }
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { bytes }
        }
        /**
         * Updates report one affected row; the other operations are no-ops.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 1
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    private companion object {
        /**
         * Ids unique to this test, so tearDown deletes only the profiles it added.
         */
        const val PROFILE_ID = "preview-test"
        const val OTHER_PROFILE_ID = "preview-test-backup"
    }
}
