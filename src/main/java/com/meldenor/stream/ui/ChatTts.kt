package com.meldenor.stream.ui

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

/**
 * Reads chat text aloud. A thin local wrapper over the platform [TextToSpeech] engine.
 *
 * **stop/shutdown hardening.** Every mutation runs under [lock], and the constructor's `onInit`
 * callback only acts when it still belongs to the *current* generation: a callback for a stale
 * (already shut-down / superseded) instance is ignored, so a late init can never revive a dead
 * instance. An instance stopped before its first successful init never speaks (`ready` stays false).
 */
internal class ChatTts(context: Context) {

    private val appContext = context.applicationContext
    private val lock = Any()
    private var engine: TextToSpeech? = null
    private var ready = false

    /** Monotonic id of the current engine; a late init callback for an older id is ignored. */
    private var generation = 0

    /** Creates the engine. Idempotent; the engine reports readiness asynchronously via `onInit`. */
    fun init() {
        synchronized(lock) {
            if (engine != null) return
            // Bumped before constructing so the callback captures this instance's id; any later
            // shutdown makes that id stale.
            val gen = ++generation
            var foundStale = false
            val created = TextToSpeech(appContext) { status ->
                synchronized(lock) {
                    if (gen != generation) {
                        // Stale init: a newer instance superseded this one (or it was shut down).
                        return@synchronized
                    }
                    // Current generation.
                    if (status == TextToSpeech.SUCCESS) {
                        engine?.let { tts ->
                            val langOk = tts.setLanguage(Locale.getDefault())
                            if (langOk == TextToSpeech.LANG_MISSING_DATA ||
                                langOk == TextToSpeech.LANG_NOT_SUPPORTED
                            ) {
                                // Falls back to US English when the device locale has no voice
                                // data or is unsupported.
                                tts.setLanguage(Locale.US)
                            }
                        }
                        ready = true
                    } else {
                        ready = false
                        val bad = engine
                        if (bad != null) {
                            bad?.shutdown()
                            engine = null
                        } else {
                            // Engine not assigned yet: mark it for shutdown by the constructor path.
                            foundStale = true
                        }
                    }
                }
            }
            // Set when the failure callback ran before the engine was assigned; that engine is
            // released here instead of being published.
            if (foundStale) {
                created.shutdown()
            } else {
                engine = created
            }
        }
    }

    /** Speaks one message's text once the engine is ready. */
    fun speak(text: String) {
        synchronized(lock) {
            val tts = engine ?: return
            // ready becomes true only in a current-generation success callback, so text sent
            // before init completes is dropped, not queued.
            if (!ready) return
            // QUEUE_ADD so successive new messages are read in order rather than cutting each other off.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, text.hashCode().toString())
        }
    }

    /** Stops anything currently queued/playing without tearing the engine down. */
    fun stop() {
        // Leaves engine and ready untouched, so later speak calls still play.
        synchronized(lock) { engine?.stop() }
    }

    /** Releases the engine. Bumps the generation so any in-flight init callback for the old
     *  instance is ignored instead of reviving it. Idempotent. */
    fun shutdown() {
        synchronized(lock) {
            // Bumped first, under the lock, so a callback waiting on the lock sees a mismatched id
            // and does nothing.
            generation++
            engine?.stop()
            engine?.shutdown()
            engine = null
            ready = false
        }
    }
}
