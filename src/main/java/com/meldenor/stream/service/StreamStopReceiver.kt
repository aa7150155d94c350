/*
 * Handles two broadcast actions: one stops the stream, the other stops it and then finishes the
 * tracked Activity's task through the shared exit signal; other actions are ignored.
 */
package com.meldenor.stream.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meldenor.stream.core.streaming.StreamController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** 处理停止推流与「退出应用」的广播 */
@AndroidEntryPoint(BroadcastReceiver::class)
class StreamStopReceiver : Hilt_StreamStopReceiver() {

    @Inject lateinit var streamController: StreamController
    @Inject lateinit var appExitSignal: AppExitSignal

    override fun onReceive(context: Context, intent: Intent) {
        // The Hilt superclass call performs injection, so both fields are set only after it runs.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_STOP -> streamController.stop()
            ACTION_EXIT -> {
                // The stream is stopped before the task is finished, so exiting also ends the
                // stream.
                streamController.stop()
                appExitSignal.requestExit()
            }
        }
    }

    companion object {
        const val ACTION_STOP = "com.meldenor.stream.action.STOP_STREAM"
        const val ACTION_EXIT = "com.meldenor.stream.action.EXIT_APP"
    }
}
