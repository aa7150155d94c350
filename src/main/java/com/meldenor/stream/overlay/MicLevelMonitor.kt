package com.meldenor.stream.overlay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import androidx.core.content.ContextCompat
import com.meldenor.stream.core.streaming.MicAudioSource
import com.meldenor.stream.core.streaming.MicLevel
import com.meldenor.stream.core.streaming.publishMicLevel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live microphone level for the overlay's mic meter, read from a standalone
 * `AudioRecord` on a background thread.
 *
 * Both RMS (smooth bar) and peak (hot segment) are published together as a
 * [MicLevel], normalized to `[0,1]` over 16-bit PCM full scale.
 */
@Singleton
class MicLevelMonitor
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
        /** Supplies the capture source the monitor's `AudioRecord` is opened on. */
        private val micAudioSource: MicAudioSource,
    ) {
        @Volatile
        private var running = false

        // Bumped by start()/stop() so a still-running loop can see it was superseded and
        // exit without clobbering the new loop's `running`.
        @Volatile
        private var generation = 0

        // Retained only so stopAndAwait() can join it. stop() just drops this
        // reference — a superseded loop exits on its own via the `gen` check.
        private var worker: Thread? = null

        private val _level = MutableStateFlow(MicLevel.SILENT)
        val level: StateFlow<MicLevel> = _level.asStateFlow()

        @Synchronized
        fun start() {
            // Repeated start() calls are no-ops while a loop is live, so only one recording thread
            // runs per generation.
            if (running) return
            val granted =
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
            // Without RECORD_AUDIO nothing starts and the meter stays at its last value; callers
            // get no error.
            if (!granted) return
            running = true
            // The generation is captured before the thread exists, so the loop can compare it
            // against later bumps.
            val gen = ++generation
            worker = thread(name = "mic-level", isDaemon = true) { loop(gen) }
        }

        /**
         * Non-blocking stop: the running loop notices the bumped generation and
         * exits on its own. Use [stopAndAwait] to wait for it.
         */
        @Synchronized
        fun stop() {
            running = false
            // Drop the reference so a later stopAndAwait() doesn't join a thread this
            // stop() already detached and a newer start() may have replaced.
            worker = null
            generation++
            _level.value = MicLevel.SILENT
        }

        /**
         * Like [stop], but then waits up to [STOP_JOIN_TIMEOUT_MS] for the worker
         * thread to exit.
         */
        fun stopAndAwait() {
            // The worker is read under the same lock as stop(), so the thread joined is exactly
            // the one this stop detached.
            val toJoin =
                synchronized(this) {
                    val t = worker
                    stop()
                    t
                }
            // The join runs outside the lock because the loop publishes under the same lock and
            // could stall until the timeout.
            runCatching { toJoin?.join(STOP_JOIN_TIMEOUT_MS) }
        }

        private fun loop(gen: Int) {
            val sampleRate = 44_100
            val channelConfig = AudioFormat.CHANNEL_IN_MONO
            val format = AudioFormat.ENCODING_PCM_16BIT
            val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, format)
            // getMinBufferSize reports errors as negative values, and zero is unusable too.
            if (minBuffer <= 0) return abandon(gen)

            val record =
                try {
                    // Twice the minimum buffer gives headroom so reads of 1024 samples don't
                    // overrun it.
                    AudioRecord(
                        micAudioSource.source(),
                        sampleRate,
                        channelConfig,
                        format,
                        minBuffer * 2,
                    )
                } catch (_: Exception) {
                    return abandon(gen)
                }

            // The constructor can return an unusable record without throwing, and that record must
            // still be released.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return abandon(gen)
            }

            // 1024 mono samples at 44.1 kHz is about 23 ms per meter update.
            val buffer = ShortArray(1024)
            try {
                record.startRecording()
                while (running && gen == generation) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read < 0) {
                        // Only reset the level if this loop is still the current one, so a
                        // superseded loop doesn't blank its successor's meter.
                        abandon(gen)
                        if (gen == generation) _level.value = MicLevel.SILENT
                        return
                    }
                    // A zero-length read would divide by zero in the RMS below.
                    if (read <= 0) continue
                    var sumSquares = 0.0
                    var peak = 0
                    for (i in 0 until read) {
                        val sample = buffer[i].toInt()
                        // Accumulating in Double avoids Int overflow: 1024 samples near 32767² sum
                        // past Int.MAX_VALUE.
                        sumSquares += sample.toDouble() * sample
                        val magnitude = abs(sample)
                        if (magnitude > peak) peak = magnitude
                    }
                    // Example: a constant sample of 16384 gives rms 0.5; -32768 gives exactly 1.0.
                    val rms = (sqrt(sumSquares / read) / 32768.0).toFloat().coerceIn(0f, 1f)
                    val peakLevel = (peak / 32768f).coerceIn(0f, 1f)
                    // Below the floor, publish an exact silence.
                    val published = if (peakLevel < SILENCE_FLOOR) MicLevel.SILENT else MicLevel(rms, peakLevel)
                    // publishMicLevel decides the value to publish given the current one. Under the
                    // lock, so a stop() that already reset the meter isn't overwritten.
                    synchronized(this) { if (gen == generation) _level.value = publishMicLevel(_level.value, published) }
                }
            } catch (_: Exception) {
                // Recording failed — stop running.
                abandon(gen)
            } finally {
                // A failing record.stop() must not skip release().
                try {
                    record.stop()
                } catch (_: Exception) {
                }
                record.release()
            }
        }

        /** Drops the running flag only if a later start() has NOT already superseded
         * this loop — the gen check keeps a dying loop from stopping its successor. */
        private fun abandon(gen: Int) {
            if (gen == generation) running = false
        }

        private companion object {
            // Peak level below which the meter is published as silence.
            const val SILENCE_FLOOR = 0.01f

            // Upper bound on stopAndAwait()'s join.
            const val STOP_JOIN_TIMEOUT_MS = 500L
        }
    }
