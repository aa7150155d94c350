/*
 * Suspend predicate that is false only while the update status is Checking.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.update.UpdateStatus

internal class UpdateSettingsScreenUpdateSettingsScreenClosure1x1x3 : suspend (UpdateStatus) -> Boolean {
    override suspend fun invoke(status: UpdateStatus): Boolean = status !is UpdateStatus.Checking
}
