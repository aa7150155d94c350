/*
 * Holds a stream's publish configuration and derives the publish URL, validity checks, a preflight
 * summary and a redacted display form from it. The endpoint getter replaces whatever scheme the
 * URL carries with the one for protocol. It then appends the stream key for RTMP/RTMPS, or
 * rebuilds the SRT query from the separate SRT fields. The same validation properties feed both
 * isStartable and srtPreflightSummary. migratedFromLegacySrtUrl and withEditedUrl move SRT options
 * found in a URL query into the dedicated fields and strip the query from url.
 */
package com.meldenor.stream.core.streaming

import java.net.URI

data class StreamSettings(
    val protocol: StreamProtocol = StreamProtocol.RTMP,
    val url: String = "",
    val streamKey: String = "",
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 30,
    val videoBitrateKbps: Int = 4500,
    val audioBitrateKbps: Int = 128,
    val audioSampleRate: Int = 44100,
    val audioStereo: Boolean = true,
    val codec: VideoCodecOption = VideoCodecOption.H265,
    val egress: StreamEgress = StreamEgress.AUTO,
    val srtHandoff: Boolean = false,
    val srtStreamId: String = "",
    val srtPassphrase: String = "",
    val srtPbkeylen: Int = 0,
    val srtLatencyMs: Int = 0,
) {
    /** Full publish target: the URL re-schemed for [protocol], plus the stream key (RTMP) or SRT options. */
    val endpoint: String
        get() {
            val trimmedUrl = url.trim()
            val withoutScheme = if ("://" in trimmedUrl) trimmedUrl.substringAfter("://") else trimmedUrl
            val base = "${protocol.scheme}://$withoutScheme"
            val key = streamKey.trim()
            return when (protocol) {
                StreamProtocol.RTMP, StreamProtocol.RTMPS -> {
                    if (key.isEmpty()) return base.trimEnd('/')
                    val questionMark = base.indexOf('?')
                    // The key goes before any query string.
                    if (questionMark >= 0) {
                        base.substring(0, questionMark).trimEnd('/') + "/" + key + base.substring(questionMark)
                    } else {
                        "${base.trimEnd('/')}/$key"
                    }
                }
                StreamProtocol.SRT -> {
                    // Any query already in the URL is discarded; SRT options come only from the
                    // fields via srtQuery.
                    val srtBase = base.substringBefore('?').trimEnd('/')
                    val query = srtQuery()
                    if (query.isEmpty()) srtBase else "$srtBase?$query"
                }
            }
        }

    /**
     * srtQuery inserts values unescaped, so an '&' would start a new option. The stream ID is
     * checked trimmed and the passphrase untrimmed, matching how srtQuery uses each.
     */
    val srtFieldsComposable: Boolean
        get() = protocol != StreamProtocol.SRT ||
            (!breaksSrtQuery(srtStreamId.trim()) && !breaksSrtQuery(srtPassphrase))

    val srtFieldsUriParseable: Boolean
        get() = protocol != StreamProtocol.SRT ||
            (!breaksSrtUri(srtStreamId.trim()) && !breaksSrtUri(srtPassphrase))

    private fun breaksSrtQuery(v: String) = v.any { it == '&' || it.isWhitespace() }

    /**
     * Flags characters not allowed literally in a URI, plus control characters, and any '%' that
     * does not start a two-hex-digit escape.
     */
    private fun breaksSrtUri(v: String): Boolean =
        v.any { it in "|{}\\^<>\"`" || it.isISOControl() } || hasBadPercentEscape(v)

    private fun hasBadPercentEscape(v: String): Boolean {
        var i = v.indexOf('%')
        while (i >= 0) {
            // Example: "ab%4" finds '%' at 2, and 2 + 2 >= length 4, so it is bad; "%41" passes.
            if (i + 2 >= v.length || !isAsciiHex(v[i + 1]) || !isAsciiHex(v[i + 2])) return true
            i = v.indexOf('%', i + 1)
        }
        return false
    }

    /**
     * Yields host[:port] without userinfo, path or query. If URI finds no host, it falls back to
     * the raw authority after the last '@' when that matches HOST_PORT_SHAPE. Any parse exception
     * gives null.
     */
    private fun hostPortOnly(rawUrl: String): String? = runCatching {
        val withScheme = rawUrl.trim().let { if ("://" !in it) "${protocol.scheme}://$it" else it }
        val u = URI(withScheme)
        u.host?.let { h -> h + (if (u.port >= 0) ":${u.port}" else "") }
            ?: u.rawAuthority?.substringAfterLast('@')?.takeIf { HOST_PORT_SHAPE.matches(it) }
    }.getOrNull()

    private fun srtQuery(): String {
        val options = ArrayList<String>()
        srtStreamId.trim().takeIf { it.isNotEmpty() }?.let { options.add("streamid=$it") }
        if (srtPassphrase.isNotEmpty()) {
            options.add("passphrase=$srtPassphrase")
            // pbkeylen is only sent alongside a passphrase, and only when positive.
            if (srtPbkeylen > 0) options.add("pbkeylen=$srtPbkeylen")
        }
        return options.joinToString("&")
    }

    val srtRequestsEncryption: Boolean
        get() = protocol == StreamProtocol.SRT && srtPassphrase.length in 10..<80

    val srtPreflightSummary: String
        get() {
            // Checks run in a fixed order and the first failure is reported. The success line
            // shows only host and port, never the stream ID or passphrase values.
            if (!srtFieldsComposable) return "⚠ remove spaces and & from the stream ID / passphrase"
            if (!srtFieldsUriParseable) {
                return "⚠ remove | { } \\ ^ < > \" ` (and fix any % escape) from the stream ID / passphrase"
            }
            if (!srtPassphraseWellFormed) {
                return "⚠ passphrase must be 10–79 characters (or blank for no encryption)"
            }
            // An unparseable URL leaves the target part empty.
            val target = hostPortOnly(url) ?: ""
            val id = if (srtStreamId.isNotBlank()) "streamid ✓" else "streamid —"
            val enc = if (srtRequestsEncryption) "encryption: on" else "encryption: off"
            return "$target · $id · $enc"
        }

    val redactedEndpoint: String
        get() {
            // The stream key, path and query never appear, even when the host can be extracted.
            hostPortOnly(url)?.let { return "${protocol.scheme}://$it/<redacted>" }
            return "${protocol.scheme}://<redacted>"
        }

    companion object {
        /**
         * The last matching piece wins, and keys match case-insensitively. A piece without '='
         * yields "", and null means the key is absent.
         */
        private fun legacyQueryValue(query: String, key: String): String? =
            query.split('&')
                .lastOrNull { piece -> piece.substringBefore('=').trim().equals(key, ignoreCase = true) }
                ?.substringAfter('=', "")

        private fun isAsciiHex(c: Char) = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
    }

    val effectiveEgress: StreamEgress
        get() = if (protocol == StreamProtocol.SRT) egress else StreamEgress.AUTO

    val srtPassphraseWellFormed: Boolean
        get() = protocol != StreamProtocol.SRT ||
            srtPassphrase.isEmpty() || srtPassphrase.length in 10..79

    /**
     * Audio fields are not checked here.
     */
    fun isStartable(): Boolean =
        url.isNotBlank() && width > 0 && height > 0 && fps > 0 && videoBitrateKbps > 0 &&
            srtFieldsComposable && srtFieldsUriParseable &&
            srtPassphraseWellFormed
    fun migratedFromLegacySrtUrl(): StreamSettings {
        if (protocol != StreamProtocol.SRT) return this
        val rawUrl = url.trim()
        val questionMark = rawUrl.indexOf('?')
        if (questionMark < 0) return this

        val baseUrl = rawUrl.substring(0, questionMark)
        val query = rawUrl.substring(questionMark + 1)
        val legacyStreamId = legacyQueryValue(query, "streamid") ?: ""
        // Fields already set take precedence; only blank or zero fields are filled from the query.
        val migratedStreamId = srtStreamId.ifBlank { legacyStreamId }

        val migratedPassphrase = srtPassphrase.ifBlank {
            legacyQueryValue(query, "passphrase") ?: ""
        }
        val migratedPbkeylen = if (srtPbkeylen != 0) {
            srtPbkeylen
        } else {
            legacyQueryValue(query, "pbkeylen")?.toIntOrNull() ?: 0
        }
        val migratedLatencyMs = if (srtLatencyMs != 0) {
            srtLatencyMs
        } else {
            // The query's latency is read as microseconds and rounded to the nearest millisecond.
            // For example, 120000 becomes 120, and 400 rounds to 0 but is raised to 1.
            // Non-positive or non-numeric values give 0.
            legacyQueryValue(query, "latency")?.toIntOrNull()?.let { latencyMicros ->
                if (latencyMicros <= 0) 0 else maxOf(1, (latencyMicros + 500) / 1000)
            } ?: 0
        }

        // url keeps only the part before '?', so unrelated query options are dropped too.
        return copy(
            url = baseUrl,
            srtStreamId = migratedStreamId,
            srtPassphrase = migratedPassphrase,
            srtPbkeylen = migratedPbkeylen,
            srtLatencyMs = migratedLatencyMs,
        )
    }

    fun withEditedUrl(newUrl: String): StreamSettings {
        val query = newUrl.substringAfter('?', "")
        // Legacy keys are matched case-insensitively, mirroring legacyQueryValue.
        val containsLegacySrtOption = protocol == StreamProtocol.SRT && query
            .split('&')
            .any { item ->
                val key = item.substringBefore('=').trim().lowercase()
                key in setOf("streamid", "passphrase", "pbkeylen", "latency")
            }
        return if (containsLegacySrtOption) {
            // The SRT fields are cleared first; migration only fills blank fields, so stale values
            // would otherwise override the new URL's options.
            copy(
                url = newUrl,
                srtStreamId = "",
                srtPassphrase = "",
                srtPbkeylen = 0,
                srtLatencyMs = 0,
            ).migratedFromLegacySrtUrl()
        } else {
            // Without legacy options, the existing SRT fields are kept unchanged.
            copy(url = newUrl)
        }
    }
}
