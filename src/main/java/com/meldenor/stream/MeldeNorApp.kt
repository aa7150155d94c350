/*
 * Starts app-wide parts once at launch and feeds them activity lifecycle events. The exit signal
 * sees every activity being created and destroyed, and both web source hosts learn whether any of
 * the app's activities is currently started. Both hosts are bound before the callbacks are
 * registered, so they are ready before the first activity starts.
 */
package com.meldenor.stream

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.meldenor.stream.audio.AudioDeviceRouter
import com.meldenor.stream.core.websourcehost.AudioWebSourceHost
import com.meldenor.stream.service.AppExitSignal
import com.meldenor.stream.service.StreamForegroundManager
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.websource.VisualWebSourceHost
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import dagger.hilt.components.SingletonComponent

/**
 * The application: builds the Hilt component and starts the app-wide parts that nothing else
 * starts (the foreground-service follower, the audio input router, the exit signal, the web source hosts).
 */
@HiltAndroidApp(Application::class)
class MeldeNorApp : Hilt_MeldeNorApp() {

    /**
     * Lets onCreate pull parts out of the singleton component without field injection; each method
     * returns whatever that component provides for its type.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AppEntryPoint {
        fun streamForegroundManager(): StreamForegroundManager
        fun appExitSignal(): AppExitSignal
        fun audioWebSourceHost(): AudioWebSourceHost
        fun visualWebSourceHost(): VisualWebSourceHost
        fun audioDeviceRouter(): AudioDeviceRouter
    }

    override fun onCreate() {
        super.onCreate()
        AppSettingsStore.warm(this)
        val entryPoint = EntryPointAccessors.fromApplication(this, AppEntryPoint::class.java)
        entryPoint.streamForegroundManager().bind()
        // The returned router is not kept; the call only makes the component provide it here at
        // launch.
        entryPoint.audioDeviceRouter()
        val audioHost = entryPoint.audioWebSourceHost().apply { bind() }
        val visualHost = entryPoint.visualWebSourceHost().apply { bind() }
        val exitSignal = entryPoint.appExitSignal()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Counts the app's activities that are between onStart and onStop, and only the 0→1
            // and 1→0 edges change visibility. Example: A starts (1, visible), B starts (2), A
            // stops (1, no change), B stops (0, hidden).
            private var started = 0

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
                exitSignal.onActivityCreated(activity)

            override fun onActivityDestroyed(activity: Activity) = exitSignal.onActivityDestroyed(activity)

            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) setVisible(true)
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) setVisible(false)
            }

            private fun setVisible(visible: Boolean) {
                audioHost.setAppVisible(visible)
                visualHost.setAppVisible(visible)
            }

            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }
}
