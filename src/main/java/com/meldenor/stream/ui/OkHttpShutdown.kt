package com.meldenor.stream.ui

import okhttp3.OkHttpClient

/**
 * Releases a cleared view model's own OkHttp client: its dispatcher threads and pooled connections. Closing the
 * pooled sockets can block, so it runs on a short-lived thread rather than the main one.
 */
internal fun shutdownOffMainThread(client: OkHttpClient) {
    Thread({
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }, "okhttp-shutdown").start()
}
