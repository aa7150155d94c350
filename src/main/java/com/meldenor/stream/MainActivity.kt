/*
 * Sets up the app's only window: the stored keep-screen-on flag and theme are applied before the
 * first Compose frame, and the shared stream controller is released when the activity finishes for
 * good.
 */
package com.meldenor.stream

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.ui.AppRoot
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The one activity: hosts [AppRoot]. */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var appSettings: AppSettingsStore
    @Inject lateinit var streamController: StreamController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read synchronously so the first frame already has the right theme and screen-on flag.
        val initialTheme = appSettings.themeModeBlocking()
        if (appSettings.keepScreenOnBlocking()) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { AppRoot(initialTheme = initialTheme) }
    }

    override fun onDestroy() {
        // isFinishing is false when the activity is destroyed only to be recreated, as on
        // rotation, so a running stream survives that and is released only on a real exit.
        if (isFinishing) streamController.release()
        super.onDestroy()
    }
}
