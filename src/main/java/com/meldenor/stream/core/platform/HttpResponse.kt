/*
 * Holds one HTTP reply: a status code and a body that may be null.
 */
package com.meldenor.stream.core.platform

public data class HttpResponse(val code: Int, val body: String?) {
    /**
     * Only codes 200 through 299 count as success; 3xx and above do not.
     */
    public fun isSuccessful(): Boolean = code in 200..299
}
