package com.meldenor.stream.core.streaming

/** Helpers for pointing an SRT endpoint at a local proxy and for reading its host and port. */
object SrtProxyEndpoint {
    /**
     * Rewrites the authority of an endpoint to `127.0.0.1:<localPort>`, keeping the scheme and everything
     * from the first `/` or `?` on. An endpoint without `://` is returned unchanged.
     */
    fun redirectToLocalhost(endpoint: String, localPort: Int): String {
        if (!endpoint.contains("://")) return endpoint
        val scheme = endpoint.substringBefore("://")
        val afterScheme = endpoint.substringAfter("://")
        val authorityEnd = afterScheme.indexOfFirst { it == '/' || it == '?' }
        val tail = if (authorityEnd >= 0) afterScheme.substring(authorityEnd) else ""
        return "$scheme://127.0.0.1:$localPort$tail"
    }

    /** Host and port parsed from an endpoint's authority. */
    data class HostPort(val host: String, val port: Int)

    /**
     * Parses the host and port of a `scheme://[userinfo@]host:port[/...][?...]` endpoint; an IPv6 host is
     * written in brackets. Returns null when `://`, the host or the port is missing, or the port is not
     * a plain number in 1..65535.
     */
    fun parseHostPort(endpoint: String): HostPort? {
        val schemeEnd = endpoint.indexOf("://")
        if (schemeEnd < 0) return null
        val afterScheme = endpoint.substring(schemeEnd + 3)
        val authorityEnd = afterScheme.indexOfFirst { it == '/' || it == '?' }
        val authority = (if (authorityEnd >= 0) afterScheme.substring(0, authorityEnd) else afterScheme)
            .substringAfterLast('@') // drop any userinfo
        if (authority.isBlank()) return null

        val host: String
        val portText: String
        if (authority.startsWith('[')) {
            // [v6]:port — the host is bracketed.
            val close = authority.indexOf(']')
            if (close < 0) return null
            host = authority.substring(1, close)
            val tail = authority.substring(close + 1)
            if (!tail.startsWith(':')) return null
            portText = tail.substring(1)
        } else {
            // Splits at the last colon. Without a colon, both parts are empty and the port check
            // returns null.
            host = authority.substringBeforeLast(':', missingDelimiterValue = "")
            portText = authority.substringAfterLast(':', missingDelimiterValue = "")
        }
        /**
         * The digit-only check rejects "+80" and "-1", which toIntOrNull alone would parse.
         * toIntOrNull still rejects digit strings that overflow Int.
         */
        val port = portText.takeIf { it.isNotEmpty() && it.all { ch -> ch in '0'..'9' } }
            ?.toIntOrNull()
            ?.takeIf { it in 1..65535 }
            ?: return null
        /**
         * Checked after the port, so ":80" and "[]:80" both return null here.
         */
        if (host.isBlank()) return null
        return HostPort(host, port)
    }

}
