package com.meldenor.stream.ui

import android.os.PowerManager
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager

/** Robolectric shadows the thermal listener registration without an executor only: this one takes the same path. */
@Implements(PowerManager::class)
class ShadowThermalPowerManager : ShadowPowerManager() {
    /**
     * The executor is dropped, so listeners are called just as the executor-less registration
     * calls them.
     */
    @Implementation
    fun addThermalStatusListener(executor: Executor, listener: PowerManager.OnThermalStatusChangedListener) =
        addThermalStatusListener(listener)
}
