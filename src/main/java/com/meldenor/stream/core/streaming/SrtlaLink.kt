package com.meldenor.stream.core.streaming

import java.util.LinkedHashSet

// One link's bookkeeping for the SRTLA bonding sender: acked seqs leave the in-flight set and
// grow the window (capped); a disconnect resets both.
class SrtlaLink(val id: Int) {
    var connected = false
    var window = SrtlaWindow.DEF
        private set
    /**
     * A set, so a seq sent twice is tracked and credited once.
     */
    private val inFlightSeqs = LinkedHashSet<Int>()

    val inFlight: Int get() = inFlightSeqs.size

    // Send score: window/(pkts_in_flight+1). Disconnected links never score.
    fun score(): Int =
        if (!connected) -1 else window / (inFlight + 1)

    fun onSent(seq: Int) {
        // Negative seqs, such as srtDataSeq's -1 for non-data packets, are never tracked.
        if (seq >= 0) inFlightSeqs.add(seq)
    }

    // Prune in-flight seqs before ackedThrough on a server SRT ACK, crediting each.
    fun onSrtAck(ackedThrough: Int) {
        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        val it = inFlightSeqs.iterator()
        while (it.hasNext()) {
            if (SrtSeq.lt(it.next(), ackedThrough)) {
                it.remove()
                credit()
            }
        }
    }

    // SRTLA_ACK: credit each listed seq this link still had in flight.
    fun onSrtlaAck(seqs: List<Int>) {
        // remove returns false for seqs not in flight, so a repeated or foreign ack credits
        // nothing.
        for (s in seqs) if (inFlightSeqs.remove(s)) credit()
    }

    fun onDisconnected() {
        connected = false
        window = SrtlaWindow.DEF
        inFlightSeqs.clear()
    }

    private fun credit() {
        window = (window + SrtlaWindow.INCR).coerceAtMost(SrtlaWindow.MAX)
    }
}
