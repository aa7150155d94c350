// Starts the loopback stand-in servers (README, "Stand-ins"): the SRT listener on 127.0.0.1:9000, the
// SRTLA receiver on 127.0.0.1:5000 forwarding to it, and the RTMP sink on 127.0.0.1:1935.
package com.meldenor.stream.stubservers

fun main() {
    val srt = SrtListener(9000)
    SrtlaReceiver(srt.port, 5000)
    RtmpSink(1935)
    Thread.currentThread().join()
}
