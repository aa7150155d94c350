package com.meldenor.stream.core.streaming

// Link set + selection rule + SRT ACK fan-out.
class SrtlaLinkSet(linkIds: List<Int>) {
    val links: List<SrtlaLink> = linkIds.map { SrtlaLink(it) }

    fun link(id: Int): SrtlaLink? = links.find { it.id == id }

    fun anyConnected(): Boolean = links.any { it.connected }

    // Best connected link by score (ties: lowest id).
    fun select(): SrtlaLink? =
        links.filter { it.connected }
            .maxWithOrNull(compareBy({ it.score() }, { -it.id }))

    // An SRT ACK prunes every link's in-flight set, not just one link's.
    fun onSrtAck(ackedThrough: Int) {
        links.forEach { it.onSrtAck(ackedThrough) }
    }
}
