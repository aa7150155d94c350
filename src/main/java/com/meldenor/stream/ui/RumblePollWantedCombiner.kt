package com.meldenor.stream.ui

/** Combines two enable flags. */
internal class RumblePollWantedCombiner : suspend (Boolean, Boolean) -> Boolean {
    override suspend operator fun invoke(
        a: Boolean,
        b: Boolean,
    ): Boolean = a || b
}
