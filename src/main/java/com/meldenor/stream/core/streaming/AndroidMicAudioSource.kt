package com.meldenor.stream.core.streaming

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Resolves the mic audio source: `UNPROCESSED` when the device advertises
 * `SUPPORT_AUDIO_SOURCE_UNPROCESSED`, otherwise `VOICE_RECOGNITION`.
 */
class AndroidMicAudioSource @Inject constructor(
    @ApplicationContext context: Context,
) : MicAudioSource {
    /** Resolved once at construction and reused for every recording. */
    private val resolved: Int = run {
        // The safe cast means a missing AudioManager yields null, which falls through to
        // VOICE_RECOGNITION.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // getProperty returns a String, and only the exact "true" selects UNPROCESSED. Null or any
        // other value uses the fallback.
        if (audioManager?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true") {
            MediaRecorder.AudioSource.UNPROCESSED
        } else {
            MediaRecorder.AudioSource.VOICE_RECOGNITION
        }
    }

    override fun source(): Int = resolved
}
