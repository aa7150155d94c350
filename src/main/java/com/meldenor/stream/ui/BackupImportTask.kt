package com.meldenor.stream.ui

import android.net.Uri

import com.meldenor.stream.settings.SettingsBackupManager

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope

/**
 * Reads the chosen backup through [BackupViewModel.readBounded] and hands the bytes, with the
 * password, to the manager's import.
 */
internal class BackupImportTask(
    private val model: BackupViewModel,
    private val uri: Uri,
    private val password: CharArray,
) : suspend (CoroutineScope) -> SettingsBackupManager.ImportResult {

    override suspend fun invoke(scope: CoroutineScope): SettingsBackupManager.ImportResult {
        // A null stream from the resolver becomes an exception, not an empty import. The stream is
        // closed by use before the import runs.
        val bytes = model.context.contentResolver.openInputStream(uri)
            ?.use { model.readBounded(it) }
            ?: error("Couldn't open the chosen file to read.")
        return model.manager.importBytes(bytes, password)
    }
}
