package com.meldenor.stream.core.streaming

// Creates the bonded sender for the given link binders.
fun interface SrtlaSenderFactory {
    /**
     * A fun interface, so a lambda can serve as the factory.
     */
    fun create(
        linkBinders: List<SrtlaSender.LinkBinder>,
        onFatal: (String) -> Unit,
        onStats: (List<SrtlaLinkStat>) -> Unit,
    ): BondedSender
}
