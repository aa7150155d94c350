/*
 * Gives Hilt a StreamSessionFactory that builds each RootEncoderStreamSession with the injected
 * application Context plus the caller's connection checker and audio source.
 */
package com.meldenor.stream.core.streaming

import android.content.Context
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.AudioSource
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class RootEncoderStreamSessionFactory @Inject constructor(
    @ApplicationContext private val context: Context,
) : StreamSessionFactory {
    override fun create(connectChecker: ConnectChecker, audioSource: AudioSource): StreamSession =
        RootEncoderStreamSession(context, connectChecker, audioSource)
}
