/*
 * Compose dispose handler that, when enabled, drops the window's brightness override on disposal.
 */
package com.meldenor.stream.ui

import android.content.Context
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class BrightnessCleanup(
    private val enabled: Boolean,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        if (!enabled) return

        // Hand the brightness back to the system setting.
        findActivity(context)?.window?.let { window ->
            val attrs = window.attributes
            attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // Reassigning the attributes is what applies the change; editing the returned object
            // alone leaves the window unchanged.
            window.attributes = attrs
        }
    }
}
