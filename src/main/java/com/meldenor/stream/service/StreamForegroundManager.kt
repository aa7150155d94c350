/*
 * Starts the streaming foreground service while the stream controller reports an active state and
 * stops it otherwise, by collecting that state on the main thread from an app-wide scope.
 */
package com.meldenor.stream.service

import android.content.Context
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.isActive
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 跟踪推流状态变化，推流活跃时启动前台服务，否则停止。
 */
@Singleton
class StreamForegroundManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val streamController: StreamController,
) {
    /**
     * SupervisorJob keeps the scope usable if one collector fails; nothing here cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Each call launches another collector, so calling it twice sends duplicate start and stop
     * requests.
     */
    fun bind() {
        scope.launch {
            // Repeats are dropped, so active, active, idle gives one start then one stop; the
            // first value received always passes, so an idle first state issues a stop.
            streamController.state
                .map { it.isActive() }
                .distinctUntilChanged()
                .collect { active ->
                    if (active) StreamingService.start(context) else StreamingService.stop(context)
                }
        }
    }
}
