/*
 * Keeps the process in the foreground, with camera and microphone types, while streaming, and
 * mirrors the stream state and battery level in its ongoing notification. onCreate posts a first
 * notification from the controller's current state. A coroutine then re-posts it under the same id
 * whenever the state or the stats change, until onDestroy cancels the scope. The notification's
 * two actions broadcast to StreamStopReceiver, and tapping the notification opens MainActivity.
 */
package com.meldenor.stream.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.meldenor.stream.MainActivity
import com.meldenor.stream.R
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.overlay.DeviceStatsMonitor
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** 推流期间的前台服务：常驻通知，带「停止推流」与「退出」操作。 */
@AndroidEntryPoint(Service::class)
class StreamingService : Hilt_StreamingService() {

    @Inject lateinit var streamController: StreamController
    @Inject lateinit var deviceStatsMonitor: DeviceStatsMonitor

    /**
     * Main.immediate runs collection on the main thread, and SupervisorJob keeps one failed child
     * from cancelling the whole scope; onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        // Promotes right away, as startForegroundService demands; battery is passed as null, so
        // this first text carries no percentage.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(stateText(streamController.state.value), null),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        scope.launch {
            // combine emits only once both flows have a value, then again on every change of
            // either, and setOnlyAlertOnce keeps these re-posts silent. Example: Reconnecting with
            // attempt 3 and battery 42 gives "Reconnecting (3)… · 42%".
            combine(streamController.state, deviceStatsMonitor.stats) { state, stats ->
                notification(stateText(state), stats.batteryPercent)
            }.collect { manager.notify(NOTIFICATION_ID, it) }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The when has no else branch, so a new StreamState subtype will not compile until it gets a
     * text here.
     */
    private fun stateText(state: StreamState): String = when (state) {
        is StreamState.Live -> "Live"
        StreamState.Connecting -> "Connecting…"
        is StreamState.Reconnecting -> "Reconnecting (${state.attempt})…"
        is StreamState.Failed -> "Failed: ${state.reason}"
        StreamState.Idle -> "Idle"
    }

    private fun notification(text: String, batteryPercent: Int?): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_broadcast)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(if (batteryPercent != null) "$text · $batteryPercent%" else text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(action(R.drawable.ic_notification_stop, R.string.notification_action_stop, StreamStopReceiver.ACTION_STOP, 1))
            .addAction(action(R.drawable.ic_notification_exit, R.string.notification_action_exit, StreamStopReceiver.ACTION_EXIT, 2))
            .build()
    }

    /**
     * Each action is an immutable broadcast to StreamStopReceiver carrying the given action
     * string, so the receiver tells stop from exit by the intent's action.
     */
    private fun action(icon: Int, title: Int, action: String, requestCode: Int): Notification.Action {
        val intent = Intent(this, StreamStopReceiver::class.java).setAction(action)
        val pending = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(Icon.createWithResource(this, icon), getString(title), pending).build()
    }

    companion object {
        private const val CHANNEL_ID = "streaming"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            context.startForegroundService(Intent(context, StreamingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, StreamingService::class.java))
        }
    }
}
