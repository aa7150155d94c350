package com.meldenor.stream.ui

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
import org.junit.Test

class ThermalGovernorTest {
    @Test
    fun governorScalesTheCeilingOncePerSeverityAndReleasesWhenNotLive() {
        val warm = thermalGovernorStep(GovernorState(), ThermalSeverity.WARN, 4000)
        assertEquals(GovernorDecision(GovernorState(false, 0.6), 2_400_000, true), warm)
        // The same scale again applies nothing.
        assertEquals(GovernorDecision(warm.state, null, true), thermalGovernorStep(warm.state, ThermalSeverity.WARN, 4000))
        assertEquals(1_400_000, thermalGovernorStep(warm.state, ThermalSeverity.CRIT, 4000).setBitrateBps)
        assertEquals(GovernorDecision(GovernorState(false, 1.0), 4_000_000, false),
            thermalGovernorStep(warm.state, ThermalSeverity.OK, 4000))
        // Not live, or no ceiling: release and reapply on the next live severity.
        val released = GovernorDecision(GovernorState(true, 1.0), null, false)
        assertEquals(released, thermalGovernorStep(warm.state, null, 4000))
        assertEquals(released, thermalGovernorStep(warm.state, ThermalSeverity.CRIT, 0))
    }

    @Test
    fun decisionsFollowTheDeviceHeatOnlyWhileLive() = runBlocking {
        val state = MutableStateFlow<StreamState>(StreamState.Idle)
        val stats = MutableStateFlow(DeviceStats(batteryTempC = 30f))
        val decisions = mutableListOf<GovernorDecision>()
        val job = launch {
            governorDecisions(state, ThermalSeverityFlow(stats)) { 5000 }.take(3).toList(decisions)
        }
        suspend fun awaitDecisions(n: Int) = withTimeout(5000) { while (decisions.size < n) yield() }
        awaitDecisions(1)
        state.value = StreamState.Live(StreamStats())
        awaitDecisions(2)
        stats.value = DeviceStats(batteryTempC = 49f)
        withTimeout(5000) { job.join() }
        assertEquals(listOf(null, 5_000_000, 1_750_000), decisions.map { it.setBitrateBps })
        assertEquals(listOf(false, false, true), decisions.map { it.protectionActive })
    }
}
