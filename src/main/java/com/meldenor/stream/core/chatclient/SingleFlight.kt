/*
 * The first caller for a key registers a CompletableDeferred and runs the lookup, while the others
 * await it. Entries are removed after completion, so results are not cached across later calls.
 */
package com.meldenor.stream.core.chatclient

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred

// Concurrent callers for the same key share one lookup; if it throws, waiters get the fallback.
class SingleFlight<K, V> {
    private val inFlight = ConcurrentHashMap<K, CompletableDeferred<V>>()

    suspend fun resolve(
        key: K,
        fallback: V,
        lookup: suspend () -> V,
    ): V {
        while (true) {
            val existing = inFlight[key]
            if (existing != null) return existing.await()

            val created = CompletableDeferred<V>()
            // Another caller registered between the get and putIfAbsent, so loop back and await
            // its deferred instead.
            if (inFlight.putIfAbsent(key, created) != null) continue
            try {
                val result = lookup()
                inFlight.remove(key, created)
                created.complete(result)
                return result
            } catch (t: Throwable) {
                inFlight.remove(key, created)
                created.complete(fallback)
                throw t
            }
        }
    }
}
