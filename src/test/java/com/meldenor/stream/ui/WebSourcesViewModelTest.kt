/*
 * Drives WebSourcesViewModel under Robolectric with a real AppSettingsStore and both web-source
 * hosts. The first test adds three sources, then reads back what the store kept, which ids reach
 * the renderer's overlays, and the notification of the service the audio host starts. The second
 * test ends a hosted page's renderer process while the app is hidden and expects the page to be
 * dropped, then reloaded once the app is visible again. The private fields renderer, hosted and
 * webView are read by reflection, so renaming them breaks these tests.
 */
package com.meldenor.stream.ui

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.R
import com.meldenor.stream.awaitMain
import com.meldenor.stream.core.gl.DualCameraGLRenderer
import com.meldenor.stream.core.websource.WebSourceMode
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost
import com.meldenor.stream.core.websourcehost.AudioWebSourceNotificationConfig
import com.meldenor.stream.core.websourcehost.AudioWebSourceService
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.websource.VisualWebSourceHost
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebSourcesViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = AppSettingsStore(context)

    /** One DataStore serves the whole test run: leave no source behind. */
    @After
    fun removeSources() = runBlocking { stored().forEach { store.removeWebSource(it.id) } }

    @Test
    fun addedSourcesAreStoredAndHostedByTheirKind() {
        val holder = CompositorEngineHolder()
        // The engine that acquire() returns holds this renderer; the keys of its webOverlays map
        // are the ids of the sources the visual host has placed.
        val renderer = ReflectionHelpers.getField<DualCameraGLRenderer>(holder.acquire(), "renderer")
        val visualHost = VisualWebSourceHost(context, store, holder).apply { bind(); setAppVisible(true) }
        val config = AudioWebSourceNotificationConfig(
            Activity::class.java,
            R.drawable.ic_notification_broadcast,
            context.getString(R.string.app_name),
            context.getString(R.string.audio_web_source_notification_text),
        )
        // This host is fed only sources whose mode is not visual; it is held in no variable and
        // shows up only through the service it starts.
        AudioWebSourceHost(context, store.webSources.map { l -> l.filter { !it.mode.isVisual } }, config).apply { bind(); setAppVisible(true) }
        val viewModel = WebSourcesViewModel(store, visualHost)

        viewModel.addSource("Alerts", "https://alerts.example/overlay", WebSourceMode.BOTH)
        // Music leaves the mode at its default and pads its URL with spaces, which must come back
        // trimmed.
        viewModel.addSource("Music", " https://radio.example/ ")
        // An http URL is expected to be refused: the last assertion checks that no Cleartext
        // source was stored.
        viewModel.addSource("Cleartext", "http://radio.example/")

        // takeIf gives null until both Alerts and Music are stored, so the wait lasts until both
        // additions have landed.
        val added = awaitMain { stored().filter { it.name == "Alerts" || it.name == "Music" }.takeIf { it.size == 2 } }
        assertEquals(listOf("https://alerts.example/overlay", "https://radio.example/"), added.map { it.url })
        awaitMain { renderer.webOverlays.keys.toList().takeIf { it.isNotEmpty() } }
        assertEquals(listOf(added[0].id), renderer.webOverlays.keys.toList())

        val started = awaitMain { shadowOf(context).nextStartedService }
        assertEquals(AudioWebSourceService::class.java.name, started.component!!.className)
        // The start intent is replayed through Robolectric's service controller, which creates the
        // service and delivers one start command before the notification is read.
        val service = Robolectric.buildService(AudioWebSourceService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("Playing audio web sources", shadowOf(shadowOf(service).lastForegroundNotification).contentText)
        assertTrue(stored().none { it.name == "Cleartext" })
    }

    @Test
    fun aPageWhoseRendererDiedWhileHiddenIsRecreatedOnReturn() {
        val holder = CompositorEngineHolder().apply { acquire() }
        val visualHost = VisualWebSourceHost(context, store, holder).apply { bind(); setAppVisible(true) }
        WebSourcesViewModel(store, visualHost).addSource("Alerts", "https://alerts.example/overlay", WebSourceMode.BOTH)
        val hosted = ReflectionHelpers.getField<Map<String, Any>>(visualHost, "hosted")
        fun page() = hosted.values.singleOrNull()?.let { ReflectionHelpers.getField<WebView?>(it, "webView") }
        val crashed = awaitMain { page() }

        visualHost.setAppVisible(false)
        shadowOf(crashed).webViewClient.onRenderProcessGone(crashed, null)
        // Five seconds of main-looper time let any delayed reaction to the crash run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(page())
        visualHost.setAppVisible(true)
        // There is no wait here: becoming visible is expected to recreate the page at once, loaded
        // with the source's URL.
        assertEquals("https://alerts.example/overlay", page()?.let { shadowOf(it).lastLoadedUrl })
    }

    private fun stored() = runBlocking { store.webSources.first() }
}
