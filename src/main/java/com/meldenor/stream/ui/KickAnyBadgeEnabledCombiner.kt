/*
 * Combines two flags: true when either of them is true.
 */
package com.meldenor.stream.ui

internal class KickAnyBadgeEnabledCombiner : suspend (Boolean, Boolean) -> Boolean {
    override suspend fun invoke(a: Boolean, b: Boolean): Boolean = a || b
}
