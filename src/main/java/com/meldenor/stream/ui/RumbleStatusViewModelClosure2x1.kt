package com.meldenor.stream.ui

/** Combines two enable flags. */
internal class RumbleStatusViewModelClosure2x1 : suspend (Boolean, Boolean) -> Boolean {
    override suspend operator fun invoke(
        a: Boolean,
        b: Boolean,
    ): Boolean = a || b
}
