package com.meldenor.stream.overlay

/**
 * One sample of device health: battery, thermal and network state. Any field the device doesn't
 * expose stays null.
 */
data class DeviceStats(
    val batteryPercent: Int? = null,
    val charging: Boolean = false,
    /** Battery temperature °C (thermal proxy); null where the device doesn't report it. */
    val batteryTempC: Float? = null,
    /** PowerManager thermal status (0 NONE .. 6 SHUTDOWN); 0 by default. */
    val thermalStatus: Int = 0,
    val network: NetworkType = NetworkType.NONE,
    /** Raw battery current reading, signed; µA or mA depending on the device (see [netPowerMilliWatts]). */
    val currentRaw: Int? = null,
    /** Battery voltage in mV. */
    val voltageMilliVolt: Int? = null,
)
