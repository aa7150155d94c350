@file:JvmName("WebSourceKt")

package com.meldenor.stream.core.websource

import java.net.URI

/**
 * Allowlist for web-source URLs: only `https` URLs with a non-blank authority are accepted;
 * cleartext `http://`, `intent://`, `javascript:` and similar are rejected.
 */
fun isAllowedWebSourceUrl(raw: String): Boolean {
    val v = raw.trim()
    if (v.isEmpty()) return false
    // A URL that fails to parse is rejected.
    val uri = runCatching { URI(v) }.getOrNull() ?: return false
    // The scheme is compared case-insensitively; relative URIs have a null scheme and fail here.
    if (!"https".equals(uri.scheme, ignoreCase = true)) return false
    val authority = uri.authority
    if (authority.isNullOrBlank()) return false
    return true
}
