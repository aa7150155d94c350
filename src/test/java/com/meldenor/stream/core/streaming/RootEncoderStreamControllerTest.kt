/*
 * Drives a real RootEncoderStreamController, built with its Android-backed parts, against local
 * stub servers: an SRT listener, an RTMP sink and an SRTLA receiver. Robolectric shadows stand for
 * networks and the microphone. Each test starts a stream, then pumps the main looper with
 * awaitMain while recording each state change, and checks state, stats, network binding,
 * reconnects, bitrate and mic level. tearDown releases the controller, closes whichever listener
 * is current and clears the audio source, so nothing carries into the next test.
 */
package com.meldenor.stream.core.streaming

import android.Manifest
import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioPort
import android.media.AudioRecord
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.meldenor.stream.stubservers.RtmpSink
import com.meldenor.stream.stubservers.SrtListener
import com.meldenor.stream.stubservers.SrtlaReceiver
import java.net.DatagramSocket
import java.time.Duration
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowResolvingNetwork::class])
class RootEncoderStreamControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * A var because goLiveAndDropTheListener replaces it with a new listener on the same port.
     */
    private var srt = SrtListener()
    private val controller = RootEncoderStreamController_Factory.newInstance(
        RootEncoderStreamSessionFactory_Factory.newInstance(app),
        AndroidNetworkBinderFactory_Factory.newInstance(app),
        RealSrtlaSenderFactory_Factory.newInstance(),
        AndroidDefaultNetworkWatcher_Factory.newInstance(app),
        HandlerMainThreadExecutor_Factory.newInstance(),
        AndroidRecordAudioPermission_Factory.newInstance(app),
        AndroidMicAudioSource_Factory.newInstance(app),
    )
    /**
     * Holds only state changes: awaitMain adds a state only when it differs from the last one
     * recorded.
     */
    private val states = ArrayList<StreamState>()

    init {
        // Granted before any test, so the controller's record-audio permission check passes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        controller.release()
        srt.close()
        ShadowAudioRecord.clearSource()
    }

    /**
     * Targets the local listener at 2000 kbps. Tests vary only the port, the egress and the
     * handoff flag.
     */
    private fun srtSettings(port: Int = srt.port, egress: StreamEgress = StreamEgress.AUTO, handoff: Boolean = false) =
        StreamSettings(StreamProtocol.SRT, "127.0.0.1:$port", videoBitrateKbps = 2000, egress = egress, srtHandoff = handoff)

    /** Runs the main looper alongside real time until [done], recording each new state. */
    private fun awaitMain(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // The timeout is converted to nanoseconds: the default 15,000 ms becomes 15,000,000,000
        // ns.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        val record = { if (states.lastOrNull() != controller.state.value) states.add(controller.state.value) }
        while (true) {
            // Before the looper runs too, so a state set on the call itself (Connecting) is not missed.
            record()
            // Advances the main looper by 20 ms of simulated time so callbacks posted there run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            record()
            if (done()) return
            // On timeout, the failure message names the state the controller was stuck in.
            check(System.nanoTime() < deadline) { "timed out in ${controller.state.value}" }
            // Real sleep gives the encoder and socket threads, which the looper does not drive,
            // time to work.
            Thread.sleep(20)
        }
    }

    private fun awaitLive() = awaitMain { controller.state.value is StreamState.Live }

    /**
     * Reads as 0 before any uplink stats exist, so "> 1500" waits cannot pass early.
     */
    private fun sendKbps() = controller.uplinkStats.value?.sendKbps ?: 0

    /** Marks the default network usable or not, telling the callbacks registered on it. */
    private fun setNetworkValidated(validated: Boolean) {
        // Without validation the capabilities stay empty, with neither INTERNET nor VALIDATED.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Each registered callback is told of the change on the current active network.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /** Brings up a radio for each network request made so far. */
    private fun bringUpRequestedRadios() = shadowOf(cm).networkCallbacks.mapIndexed { i, callback ->
        ShadowNetwork.newInstance(100 + i).also { callback.onAvailable(it) }
    }

    private fun loudMicrophone() = ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // A sine wave at amplitude 30,000 of the 32,767 short range. sin(5 × 0.3) ≈ 0.997,
                // so within six samples the peak is about 0.91 of full scale, above the 0.5 the
                // tests wait for.
                for (i in 0 until size) audioData[offset + i] = (sin(i * 0.3) * 30_000).toInt().toShort()
                return size
            }
        }
    }

    @Test
    fun srtGoesLiveWithUplinkStatsFromTheListenersAcksAndStops() {
        controller.start(srtSettings(), "main")
        // Waits for a round-trip time, which comes from the listener's acknowledgements, so data
        // has actually flowed.
        awaitMain { controller.uplinkStats.value?.rttMs != null }
        // Connecting is set by start itself; awaitMain records before running the looper so this
        // state is caught.
        assertEquals(StreamState.Connecting, states.first())
        assertTrue(states.last() is StreamState.Live)
        assertNotNull(controller.encoderSurface.value)
        // The stream name is "main", and the codec is H265 although the settings name none.
        assertEquals(StreamInfo("main", VideoCodecOption.H265, StreamProtocol.SRT), controller.streamInfo.value)
        controller.stop()
        awaitMain { controller.state.value == StreamState.Idle }
        assertNull(controller.encoderSurface.value)
        assertTrue(srt.bytesReceived.get() > 0)
    }

    @Test
    fun rtmpGoesLiveAndStops() {
        RtmpSink().use { sink ->
            controller.start(StreamSettings(StreamProtocol.RTMP, "rtmp://127.0.0.1:${sink.port}/live", "key"))
            awaitMain { controller.state.value is StreamState.Live && sink.bytesReceived.get() > 0 }
            controller.stop()
            awaitMain { controller.state.value == StreamState.Idle }
        }
    }

    @Test
    fun bondedStreamGoesThroughTheSrtlaReceiverWithPerLinkStats() {
        SrtlaReceiver(srt.port).use { receiver ->
            controller.setEgress(StreamEgress.BONDED)
            bringUpRequestedRadios()
            controller.start(srtSettings(receiver.port, StreamEgress.BONDED))
            // Done once a link is connected and carrying data. The receiver forwards to srt.port,
            // so bytes show up in srt.
            awaitMain { controller.bondingStats.value.any { it.connected && it.bitrateBps > 0 } }
            assertTrue(controller.state.value is StreamState.Live)
            // The bonded links are labelled "Wi-Fi" then "Cellular", in that order.
            assertEquals(listOf("Wi-Fi", "Cellular"), controller.bondingStats.value.map { it.label })
            awaitMain { controller.uplinkStats.value != null }
            controller.stop()
            awaitMain { controller.state.value == StreamState.Idle }
            assertTrue(srt.bytesReceived.get() > 0)
        }
    }

    @Test
    fun forcedEgressStreamsThroughTheRelayBoundToItsRadio() {
        controller.setEgress(StreamEgress.WIFI)
        controller.start(srtSettings(egress = StreamEgress.WIFI))
        // With Wi-Fi forced and no Wi-Fi radio up yet, the start ends in Failed.
        awaitMain { controller.state.value is StreamState.Failed }
        val wifi = bringUpRequestedRadios().single()
        controller.start(srtSettings(egress = StreamEgress.WIFI))
        awaitLive()
        // The relay's sockets were bound to the Wi-Fi network the test brought up.
        assertTrue(Shadow.extract<ShadowNetwork>(wifi).boundSocketCount() > 0)
        awaitMain { srt.bytesReceived.get() > 0 }
    }

    @Test
    fun handoffRebindsTheRelayToTheNewDefaultNetworkAndStaysLive() {
        controller.start(srtSettings(handoff = true))
        awaitLive()
        val relay = controller.srtRelay!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
        // Two new networks are announced, and the relay must rebind upstream exactly once.
        awaitMain { relay.rebindUpstreamCallsForTest == 1 }
        val before = srt.bytesReceived.get()
        // 100,000 more bytes must arrive after the rebind, showing that data still flows.
        awaitMain { srt.bytesReceived.get() > before + 100_000 }
        assertTrue(controller.state.value is StreamState.Live)
    }

    @Test
    fun refusedPortEndsInReconnectingThenFailed() {
        // The port comes from a socket that is already closed, so nothing answers there.
        val closedPort = DatagramSocket().use { it.localPort }
        controller.start(srtSettings(closedPort))
        // A 30 second timeout allows for the retries before Failed.
        awaitMain(30_000) { controller.state.value is StreamState.Failed }
        // Reconnecting must appear on the way to Failed.
        assertTrue(states.any { it is StreamState.Reconnecting })
        assertFalse(controller.isWaitingForNetwork.value)
    }

    /** Goes live, then takes the listener away until [then] has happened, and brings it back. */
    private fun goLiveAndDropTheListener(then: () -> Boolean) {
        controller.start(srtSettings())
        awaitLive()
        // The port is saved before closing, so the new listener can reuse it and the reconnect can
        // reach it.
        val port = srt.port
        srt.close()
        awaitMain(done = then)
        srt = SrtListener(port)
    }

    @Test
    fun droppedStreamReconnects() {
        // With the network validated, the drop leads to Reconnecting, not waiting for network.
        setNetworkValidated(true)
        goLiveAndDropTheListener { controller.state.value is StreamState.Reconnecting }
        awaitLive()
    }

    @Test
    fun droppedStreamWithoutNetworkWaitsAndResumesWhenItIsBack() {
        // With the network not validated, the controller waits for network. Validating it again
        // must bring the stream back live and clear the flag.
        setNetworkValidated(false)
        goLiveAndDropTheListener { controller.isWaitingForNetwork.value }
        setNetworkValidated(true)
        awaitLive()
        assertFalse(controller.isWaitingForNetwork.value)
    }

    @Test
    fun bitrateCeilingReachesTheStream() {
        controller.start(srtSettings())
        // Waits until most of the 2000 kbps target is reached, so the drop below 600 shows the
        // ceiling's effect. The range starting at 1 requires that the stream still sends.
        awaitMain { sendKbps() > 1500 }
        controller.setBitrateCeiling(100_000)
        awaitMain { sendKbps() in 1..600 }
    }

    @Test
    fun adaptiveBitrateKeepsTheStreamWithinItsBounds() {
        controller.start(srtSettings())
        awaitMain { sendKbps() > 1500 }
        // The bounds must pull the send rate to 600 kbps or less while it keeps sending, without
        // the controller reporting itself network-limited.
        controller.setAdaptiveBitrate(true, 50_000, 100_000)
        awaitMain { sendKbps() in 1..600 }
        assertFalse(controller.networkLimited.value)
    }

    @Test
    fun micLevelFollowsTheMicrophoneWhileLive() {
        loudMicrophone()
        controller.start(srtSettings())
        awaitMain { controller.micLevel.value.peak > 0.5f }
        controller.stop()
        awaitMain { controller.state.value == StreamState.Idle }
        // After stop, the level resets to SILENT.
        assertEquals(MicLevel.SILENT, controller.micLevel.value)
    }

    @Test
    fun muteSilencesTheStreamedMicrophone() {
        loudMicrophone()
        controller.start(srtSettings())
        awaitMain { controller.micLevel.value.peak > 0.5f }
        controller.setMuted(true)
        awaitMain { controller.muted.value }
        // Sleeping and then pumping once lets pending level updates arrive before silence is
        // checked.
        Thread.sleep(200)
        awaitMain { true }
        assertEquals(MicLevel.SILENT, controller.micLevel.value)
        controller.setMuted(false)
        awaitMain { !controller.muted.value && controller.micLevel.value.peak > 0.5f }
    }

    @Test
    fun preferredAudioInputReachesTheRecorder() {
        var record: AudioRecord? = null
        // Captures the AudioRecord the controller creates, backed by a source that keeps the
        // default behaviour.
        ShadowAudioRecord.setSourceProvider { record = it; object : ShadowAudioRecord.AudioRecordSource {} }
        val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
        // Marks the built USB device's port with the source (input) role.
        ReflectionHelpers.setField(ReflectionHelpers.getField(usb, "mPort"), "mRole", AudioPort.ROLE_SOURCE)
        controller.setPreferredAudioDevice(usb)
        controller.start(srtSettings())
        awaitLive()
        // The recorder gets the same device object. Passing null clears it while the stream is
        // live.
        assertSame(usb, record!!.preferredDevice)
        controller.setPreferredAudioDevice(null)
        awaitMain { record!!.preferredDevice == null }
    }
}
