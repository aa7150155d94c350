/*
 * Runs a media-playback foreground service whose notification is built entirely from intent
 * extras. start() packs a notification config into the intent, and onStartCommand unpacks it,
 * creates the channel and promotes the service to the foreground. Tapping the notification reopens
 * the activity class named in the config. Each start replaces the notification under the same id,
 * and stop() ends the service.
 */
package com.meldenor.stream.core.websourcehost

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the process (and with it [AudioWebSourceHost]'s hidden
 * WebViews) playing while the app is in the background. It holds no views itself; it only
 * shows the notification described by an [AudioWebSourceNotificationConfig].
 */
class AudioWebSourceService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        val target = extras?.getString(EXTRA_TARGET)
        // Without extras or a target class name there is nothing to build a notification from, so
        // the service stops itself instead of going to the foreground.
        if (extras == null || target == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val channelName = extras.getString(EXTRA_CHANNEL_NAME).orEmpty()
        // Creating a channel that already exists does not add a second one, so repeating this on
        // every start adds no channels; a missing channel name becomes an empty string.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW)
        )
        // FLAG_UPDATE_CURRENT makes a later start refresh the existing PendingIntent's target, and
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking another.
        val tap = PendingIntent.getActivity(
            this,
            0,
            Intent().setComponent(ComponentName(this, target)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(extras.getInt(EXTRA_ICON))
            .setContentTitle(channelName)
            .setContentText(extras.getString(EXTRA_TEXT))
            .setContentIntent(tap)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // Promotes the service, as a start through startForegroundService requires; the type
        // declares media playback to the system.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "MeldeNorStream"
        private const val CHANNEL_ID = "audio_web_sources"
        private const val NOTIFICATION_ID = 4201
        private const val EXTRA_TARGET = "target"
        private const val EXTRA_ICON = "icon"
        private const val EXTRA_CHANNEL_NAME = "channelName"
        private const val EXTRA_TEXT = "text"

        /** Starts the service in the foreground; false when the system refuses the start. */
        fun start(context: Context, config: AudioWebSourceNotificationConfig): Boolean {
            // The target activity travels as its fully qualified class name, which onStartCommand
            // turns back into a ComponentName.
            val intent = Intent(context, AudioWebSourceService::class.java)
                .putExtra(EXTRA_TARGET, config.pendingIntentClass.name)
                .putExtra(EXTRA_ICON, config.iconResId)
                .putExtra(EXTRA_CHANNEL_NAME, config.channelName)
                .putExtra(EXTRA_TEXT, config.notificationText)
            return try {
                ContextCompat.startForegroundService(context, intent)
                true
            } catch (e: RuntimeException) {
                // Background-start restrictions (Android 12+) or a missing service.
                Log.w(TAG, "AudioWebSourceService start refused: ${e.message}")
                false
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AudioWebSourceService::class.java))
        }
    }
}
