package com.meldenor.stream.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Hardware/network stats, each tapped from the source that provides it: battery/thermal
 * are physical-battery and device readings; network is the connectivity service's
 * default route.
 */
@Singleton
class DeviceStatsMonitor @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Event-driven where the platform provides an event, and gated behind an actual
     * subscriber (`WhileSubscribed`, not `Eagerly`) so the registrations are dropped
     * once the last consumer goes away.
     */
    val stats: StateFlow<DeviceStats> = callbackFlow {
        // Every source updates only its own fields through copy, so the receiver, thermal listener
        // and network callback never overwrite each other's readings.
        val latest = MutableStateFlow(DeviceStats())
        // Forward latest -> send.
        val collectJob = launch { latest.collect { send(it) } }

        // Battery -- broadcast-driven (no poll): level, charging state, battery
        // temperature, and voltage are all sticky broadcast values read in one shot.
        val batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent == null) return
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // A missing status (-1) reports not charging.
                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val tempC = parseBatteryTempC(
                    intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                )
                // Readings outside 1..20,000 mV, including the -1 default, become null.
                val voltageMv = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
                    .takeIf { it in 1..20_000 }
                latest.update {
                    it.copy(
                        batteryPercent = if (level >= 0 && scale > 0) (level * 100 / scale) else null,
                        charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL,
                        batteryTempC = tempC,
                        voltageMilliVolt = voltageMv
                    )
                }
            }
        }
        val stickyBattery = context.registerReceiver(
            batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        // Feed the sticky broadcast returned at registration straight in, so the first emission
        // carries battery values instead of waiting for the next change.
        stickyBattery?.let { batteryReceiver.onReceive(context, it) }

        // Thermal status is event-driven -- no polling. The initial value is read first,
        // then the listener is registered on the main executor and torn down alongside
        // the other registrations on collector cancel.
        val powerManager = context.getSystemService(PowerManager::class.java)
        // Falls back to 0 when there is no PowerManager.
        latest.update { it.copy(thermalStatus = powerManager?.currentThermalStatus ?: 0) }
        val thermalListener = PowerManager.OnThermalStatusChangedListener { status ->
            latest.update { it.copy(thermalStatus = status) }
        }
        powerManager?.addThermalStatusListener(context.mainExecutor, thermalListener)

        // Network transport -- seed current, then keep on network callbacks (event-driven).
        val cm = context.getSystemService(ConnectivityManager::class.java)
        cm?.activeNetwork?.let { net ->
            cm.getNetworkCapabilities(net)?.let { caps ->
                latest.update { it.copy(network = transportOf(caps)) }
            }
        }
        val netCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                latest.update { it.copy(network = transportOf(caps)) }
            }
            override fun onLost(network: Network) {
                // Loss of the default network shows NONE until capabilities arrive for its
                // replacement.
                latest.update { it.copy(network = NetworkType.NONE) }
            }
        }
        cm?.registerDefaultNetworkCallback(netCallback)

        // awaitClose suspends until the flow is cancelled (subscriber gone), then runs
        // cleanup -- this is what `stats`'s WhileSubscribed lifecycle ultimately unwinds.
        awaitClose {
            // Runs once the last subscriber has been gone for 5 seconds, since
            // WhileSubscribed(5_000) delays upstream cancellation. A resubscribe within that
            // window reuses these registrations.
            collectJob.cancel()
            // Failures here are swallowed, so the thermal and network removals below still run.
            runCatching { context.unregisterReceiver(batteryReceiver) }
            powerManager?.removeThermalStatusListener(thermalListener)
            runCatching { cm?.unregisterNetworkCallback(netCallback) }
        }
    }
        .flowOn(Dispatchers.IO)
        // Off Main; starts/stops with the subscriber.
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), DeviceStats())

    /**
     * Instantaneous battery current (µA; negative = discharging) — polled, since
     * BatteryManager offers no change-callback for it, and like [stats], gated
     * behind an actual subscriber so it doesn't run detached.
     */
    val currentRaw: StateFlow<Int?> = (
        context.getSystemService(BatteryManager::class.java)?.let { bm ->
            flow {
                // The loop ends only through cancellation at delay, which happens 5 seconds after
                // the last subscriber leaves.
                while (true) {
                    val microamps = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                    // 0 and Int.MIN_VALUE are both treated as "no meaningful reading".
                    emit(microamps.takeIf { it != Int.MIN_VALUE && it != 0 })
                    delay(2_000)
                }
            }.flowOn(Dispatchers.IO)
        } ?: flowOf(null)
        ).stateIn(scope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Order sets priority: a network with both Wi-Fi and cellular transports reports WIFI.
     */
    private fun transportOf(caps: NetworkCapabilities): NetworkType = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
        else -> NetworkType.OTHER
    }
}
