package com.meldenor.stream.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.meldenor.stream.core.streaming.StreamController
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Watches for audio capture devices and routes StreamController to the preferred input:
 * the first USB input found, otherwise a wired headset input.
 *
 * **Usage:** Inject and call nothing — the class applies the route on construction and
 * self-registers an [AudioDeviceCallback] so plugging/unplugging devices re-runs [applyRoute].
 */
@Singleton
class AudioDeviceRouter @Inject constructor(
    @ApplicationContext context: Context,
    private val streamController: StreamController,
) {
    private companion object {
        val USB_TYPES = intArrayOf(
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
        )
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = Handler(Looper.getMainLooper())

    private val callback = object : AudioDeviceCallback() {
        // Added and removed events both rerun the full selection, so removing the chosen device
        // falls back to the next match.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = applyRoute()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = applyRoute()
    }

    init {
        // The initial route is applied here because the callback only fires on later device
        // changes.
        applyRoute()
        audioManager.registerAudioDeviceCallback(callback, mainHandler)
    }

    private fun applyRoute() {
        // Prefer USB audio (mixer, interface, headset) over a wired headset.
        val usbInput = findInput(*USB_TYPES)
        // Null is passed when neither a USB nor a wired headset input is present.
        streamController.setPreferredAudioDevice(usbInput ?: findInput(AudioDeviceInfo.TYPE_WIRED_HEADSET))
    }

    /**
     * The first match in getDevices order wins, and all USB_TYPES rank equally.
     */
    private fun findInput(vararg types: Int): AudioDeviceInfo? =
        audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.type in types }
}
