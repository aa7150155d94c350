package com.meldenor.stream.core.streaming

import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.AudioSource

/** Builds a [StreamSession] over [connectChecker] + [audioSource]. Injectable for tests. */
fun interface StreamSessionFactory {
    /**
     * As a fun interface, tests can pass a lambda that returns a fake session.
     */
    fun create(connectChecker: ConnectChecker, audioSource: AudioSource): StreamSession
}
