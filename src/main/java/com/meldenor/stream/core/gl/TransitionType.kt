package com.meldenor.stream.core.gl

/** Overlay transition flavour. */
enum class TransitionType {
    /**
     * Adding an entry needs a branch in transitionGate and transitionParams.
     */
    CROSSFADE,
    DIP_TO_BLACK,
    WIPE,
    ZOOM,
}
