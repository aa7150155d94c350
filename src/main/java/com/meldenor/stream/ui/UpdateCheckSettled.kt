package com.meldenor.stream.ui

import com.meldenor.stream.core.update.UpdateStatus

/**
 * Predicate that passes every update status except [UpdateStatus.Checking].
 */
internal class UpdateCheckSettled : suspend (UpdateStatus) -> Boolean {
    override suspend fun invoke(status: UpdateStatus): Boolean =
        status !is UpdateStatus.Checking
}
