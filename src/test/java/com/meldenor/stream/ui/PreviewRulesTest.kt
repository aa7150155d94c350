/*
 * Checks the pure rules behind the preview by calling them directly with hand-built values: a
 * single thermal governor step, the governor as a flow over stream state and device temperature,
 * elapsed-time formatting, and the combiners that decide the restart prompt, the mic meter source
 * and the settings a start uses. Only the governor flow test runs concurrently. It pushes values
 * into MutableStateFlows and collects exactly three decisions.
 */
package com.meldenor.stream.ui

import android.app.Application
import com.meldenor.stream.core.streaming.MicLevel
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.StreamStats
import com.meldenor.stream.overlay.DeviceStats
import com.meldenor.stream.overlay.ThermalSeverity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The rules the preview rests on: the heat governor, the elapsed-time text, the restart-to-apply
// prompt, the meter's source and the settings a start takes. Under Robolectric: coroutines look up
// android.os.Build, which only the sandbox can load.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewRulesTest {
    @Test
    fun governorScalesTheCeilingOncePerSeverityAndReleasesWhenNotLive() {
        // WARN with a 4000 kbps ceiling scales by 0.6: 4000 × 1000 × 0.6 = 2 400 000 bps, with
        // protection on.
        val warm = thermalGovernorStep(GovernorState(), ThermalSeverity.WARN, 4000)
        assertEquals(GovernorDecision(GovernorState(false, 0.6), 2_400_000, true), warm)
        // The same scale again applies nothing.
        assertEquals(GovernorDecision(warm.state, null, true), thermalGovernorStep(warm.state, ThermalSeverity.WARN, 4000))
        // From the warm state, CRIT sets 1 400 000 bps, 4000 × 1000 × 0.35.
        assertEquals(1_400_000, thermalGovernorStep(warm.state, ThermalSeverity.CRIT, 4000).setBitrateBps)
        // OK puts the scale back to 1.0, sets the full 4 000 000 bps and turns protection off.
        assertEquals(GovernorDecision(GovernorState(false, 1.0), 4_000_000, false),
            thermalGovernorStep(warm.state, ThermalSeverity.OK, 4000))
        // Not live, or no ceiling: release and reapply on the next live severity.
        val released = GovernorDecision(GovernorState(true, 1.0), null, false)
        // A null severity stands for not live and releases the governor.
        assertEquals(released, thermalGovernorStep(warm.state, null, 4000))
        assertEquals(released, thermalGovernorStep(warm.state, ThermalSeverity.CRIT, 0))
    }

    @Test
    fun decisionsFollowTheDeviceHeatOnlyWhileLive() = runBlocking {
        val state = MutableStateFlow<StreamState>(StreamState.Idle)
        val stats = MutableStateFlow(DeviceStats(batteryTempC = 30f))
        val decisions = mutableListOf<GovernorDecision>()
        val job = launch {
            // The ceiling is fixed at 5000 kbps; take(3) ends the job after the third decision, so
            // join below only returns once three have arrived.
            governorDecisions(state, ThermalSeverityFlow(stats)) { 5000 }.take(3).toList(decisions)
        }
        // Spins with yield until n decisions are collected, failing after five seconds.
        suspend fun awaitDecisions(n: Int) = withTimeout(5000) { while (decisions.size < n) yield() }
        // The first decision comes while Idle: no bitrate is set and protection is off.
        awaitDecisions(1)
        // Going live at 30 °C applies the full ceiling, 5000 × 1000 = 5 000 000 bps.
        state.value = StreamState.Live(StreamStats())
        awaitDecisions(2)
        // 49 °C leads to 1 750 000 bps, 5000 × 1000 × 0.35, the same factor CRIT gave above, with
        // protection on.
        stats.value = DeviceStats(batteryTempC = 49f)
        withTimeout(5000) { job.join() }
        assertEquals(listOf(null, 5_000_000, 1_750_000), decisions.map { it.setBitrateBps })
        assertEquals(listOf(false, false, true), decisions.map { it.protectionActive })
    }

    @Test
    fun elapsedTimeReadsMinutesUnderAnHourThenHours() {
        // Negative durations clamp to zero.
        assertEquals("0:00", formatElapsed(-5_000))
        // 59 999 ms rounds down to 59 whole seconds.
        assertEquals("0:59", formatElapsed(59_999))
        assertEquals("59:59", formatElapsed(3_599_000))
        assertEquals("1:00:00", formatElapsed(3_600_000))
        // 36 123 000 ms is 10 h 2 min 3 s; from an hour up the format gains an hours field.
        assertEquals("10:02:03", formatElapsed(36_123_000))
    }

    @Test
    fun aLiveStreamAsksForARestartOnlyForOtherStartableSettings() = runBlocking {
        val pending = PreviewRestartToApplyPendingCombiner()
        val live = StreamState.Live(StreamStats())
        val streamed = StreamSettings(url = "rtmp://ingest.example/app")
        val edited = streamed.copy(videoBitrateKbps = 6000)
        // Live and the edited settings differ from the streamed ones, so a restart is pending.
        assertTrue(pending(live, edited, streamed))
        assertFalse(pending(live, streamed, streamed))
        // A restart is pending only while live, only with known streamed settings, and only when
        // the edited settings could start, which a blank URL cannot.
        assertFalse(pending(StreamState.Connecting, edited, streamed))
        assertFalse(pending(live, edited, null))
        assertFalse(pending(live, edited.copy(url = ""), streamed))
    }

    @Test
    fun meterShowsTheEncoderWhileStreamingTheMonitorOtherwiseAndSilenceWhenMuted() = runBlocking {
        val meter = PreviewMicLevelCombiner()
        val encoder = MicLevel(0.2f, 0.5f)
        val monitor = MicLevel(0.1f, 0.3f)
        assertEquals(encoder, meter(StreamState.Live(StreamStats()), encoder, monitor, false))
        assertEquals(monitor, meter(StreamState.Idle, encoder, monitor, false))
        // A failed stream is not streaming, so the monitor feeds the meter; muting shows silence
        // even while live.
        assertEquals(monitor, meter(StreamState.Failed("refused"), encoder, monitor, false))
        assertEquals(MicLevel.SILENT, meter(StreamState.Live(StreamStats()), encoder, monitor, true))
    }

    @Test
    fun aStartTakesTheSelectedProfileElseTheFirstAndDefaultsUntilTheSelectionLoads() = runBlocking {
        val settingsOf = PreviewStreamSettingsCombiner()
        val profiles = listOf(StreamProfile("a", "A", StreamSettings(url = "a")), StreamProfile("b", "B", StreamSettings(url = "b")))
        assertEquals("b", settingsOf(profiles, "b", true).url)
        // An id matching no profile falls back to the first profile.
        assertEquals("a", settingsOf(profiles, "gone", true).url)
        // With the last flag false, the defaults are used even though the selected profile exists.
        assertEquals(StreamSettings(), settingsOf(profiles, "b", false))
    }
}
