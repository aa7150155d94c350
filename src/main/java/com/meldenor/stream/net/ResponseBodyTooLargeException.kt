package com.meldenor.stream.net

import java.io.IOException

/**
 * Thrown by [readBounded] when a response body exceeds its byte cap. Distinct from a network
 * failure: the rejected body means one skipped poll rather than a dropped link.
 */
class ResponseBodyTooLargeException(message: String) : IOException(message)
