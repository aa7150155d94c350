package com.meldenor.stream.core.platform

/** A tiny HTTP-GET seam so callers are testable with a fake instead of a live network call. */
public interface HttpClient {
    /**
     * The result is nullable, so callers must handle a null response as well as non-2xx codes.
     */
    public suspend fun get(url: String, headers: Map<String, String>): HttpResponse?
}
