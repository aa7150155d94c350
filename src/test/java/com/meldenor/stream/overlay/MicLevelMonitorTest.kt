/*
 * Checks that a microphone read which completes after stop() leaves the meter at SILENT. The
 * AudioRecord source supplied to Robolectric blocks each read on a latch. The test stops the
 * monitor while that read is in progress, then releases it to return loud samples and waits for
 * the worker to finish.
 */
package com.meldenor.stream.overlay

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.streaming.AndroidMicAudioSource
import com.meldenor.stream.core.streaming.MicLevel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MicLevelMonitorTest {

    @Test
    fun aLevelReadWhileStoppingLeavesTheMeterSilent() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants the record permission, without which the meter would start no reads.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The queue passes the reading thread to the test so it can be joined. The latch keeps the
        // read open until stop() has run.
        val reading = LinkedBlockingQueue<Thread>()
        val stopped = CountDownLatch(1)
        // A loud microphone whose read is still under way when the meter is stopped.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    reading.add(Thread.currentThread())
                    // The five-second bound keeps a broken run from hanging forever.
                    stopped.await(5, TimeUnit.SECONDS)
                    // Each sample is set to 16,000, far from silence, so any level that leaked
                    // through would not read SILENT.
                    audioData.fill(16_000, offset, offset + size)
                    return size
                }
            }
        }
        val monitor = MicLevelMonitor(app, AndroidMicAudioSource(app))
        monitor.start()
        // Blocks until the worker is inside its read, so stop() is sure to land mid-read.
        val worker = reading.poll(5, TimeUnit.SECONDS)!!
        monitor.stop()
        stopped.countDown()
        // Joining makes sure the late read has finished before the level is checked.
        worker.join(5000)
        assertEquals(MicLevel.SILENT, monitor.level.value)
    }
}
