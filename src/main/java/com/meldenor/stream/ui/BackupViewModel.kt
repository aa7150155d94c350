package com.meldenor.stream.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.settings.SettingsBackup
import com.meldenor.stream.settings.SettingsBackupManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.InputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives full-settings backup export and import. It passes the in-progress password and
 * file Uris through to [SettingsBackupManager].
 */
@HiltViewModel
class BackupViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val manager: SettingsBackupManager
) : ViewModel() {

    /**
     * Success and Error carry user-facing text; clearResult returns to Idle.
     */
    sealed interface State {
        data object Idle : State
        data object Working : State
        data class Success(val message: String) : State
        data class Error(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Stage the password typed in the UI before the save picker opens, so [exportTo] can use
     * it once the chosen Uri comes back. Any previously staged password is wiped.
     */
    private var stagedExportPassword: CharArray? = null

    fun stageExportPassword(password: CharArray) {
        // The ViewModel takes ownership of the array and zeroes it later, so the caller should not
        // keep using it.
        stagedExportPassword?.fill('\u0000')
        stagedExportPassword = password
    }

    /** Discard a staged password without exporting (e.g. the user dismissed the save screen). */
    fun cancelStagedExport() {
        stagedExportPassword?.fill('\u0000')
        stagedExportPassword = null
    }

    fun exportTo(uri: Uri) {
        val password = stagedExportPassword
        // Clear the staged field before the null check, so a second call can never reuse a
        // password that this export will wipe.
        stagedExportPassword = null
        if (password == null) {
            _state.value = State.Error("Export was interrupted — please try again.")
            return
        }
        _state.value = State.Working
        viewModelScope.launch {
            try {
                val result = runCatching {
                    withContext(Dispatchers.IO) {
                        val blob = manager.exportBytes(password)
                        // The blob is built before the file is opened, so a failure in exportBytes
                        // never opens the chosen Uri. A null stream becomes an exception and is
                        // reported through onFailure.
                        context.contentResolver.openOutputStream(uri)?.use { it.write(blob) }
                            ?: error("Couldn't open the chosen file to write.")
                    }
                }
                _state.value = result.fold(
                    onSuccess = {
                        State.Success("Backup saved. Keep the file private — it contains your stream keys (encrypted).")
                    },
                    onFailure = { State.Error(it.message ?: "Export failed.") }
                )
            } finally {
                // Wipe regardless of success, failure, or cancellation — minimize how long the
                // export password lingers on the heap.
                password.fill('\u0000')
            }
        }
    }

    /**
     * Import the backup at [uri] on the IO dispatcher and map the outcome to a [State].
     * The password is wiped once the attempt finishes.
     */
    fun import(uri: Uri, password: CharArray) {
        // Set before launching, so the UI shows progress before the IO work starts.
        _state.value = State.Working
        viewModelScope.launch {
            try {
                val result = runCatching {
                    withContext(
                        Dispatchers.IO,
                        BackupImportTask(this@BackupViewModel, uri, password)
                    )
                }
                // A SecurityException or FileNotFoundException means the Uri can no longer be
                // opened, so the user is asked to reopen the file. Other errors use their own
                // message.
                _state.value = result.fold(
                    onSuccess = { imported ->
                        val n = imported.profileCount
                        val profiles = if (n == 1) "1 profile" else "$n profiles"
                        State.Success("Imported $profiles and your settings.")
                    },
                    onFailure = { e ->
                        val msg = when (e) {
                            is SettingsBackup.BadPasswordException ->
                                "Wrong password, or the file is corrupted."
                            is SettingsBackup.BadFormatException ->
                                e.message ?: "That file isn't a valid backup."
                            is SecurityException, is FileNotFoundException ->
                                "This backup can no longer be opened. Open the file again to import it."
                            else -> e.message ?: "Import failed."
                        }
                        State.Error(msg)
                    }
                )
            } finally {
                // Wipe regardless of success, failure, or cancellation — minimize how long the
                // import password lingers on the heap.
                password.fill('\u0000')
            }
        }
    }

    /**
     * Read [input] through, but bail out with [SettingsBackup.BadFormatException] as soon as
     * the accumulated bytes cross [MAX_BACKUP_BYTES] — never read a hostile stream to
     * exhaustion.
     */
    internal fun readBounded(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        // Reads in 8 KiB chunks, so at most 8,191 bytes past the limit are read before the throw.
        val buf = ByteArray(8192)
        var total = 0
        while (true) {
            val read = input.read(buf)
            // A negative count marks end of stream; an empty stream yields an empty array.
            if (read < 0) break
            total += read
            // Checked before writing, so the buffer never holds more than the limit. A file of
            // exactly 4 * 1024 * 1024 = 4,194,304 bytes passes; one more byte fails.
            if (total > MAX_BACKUP_BYTES) {
                throw SettingsBackup.BadFormatException(
                    "That file is too large to be a Dual IRL Stream backup."
                )
            }
            out.write(buf, 0, read)
        }
        return out.toByteArray()
    }

    fun clearResult() {
        _state.value = State.Idle
    }

    override fun onCleared() {
        // Drop any staged export password if the ViewModel goes away before exportTo runs.
        stagedExportPassword?.fill('\u0000')
        stagedExportPassword = null
        super.onCleared()
    }

    private companion object {
        /** Hard ceiling on the bytes read from a chosen import file. */
        const val MAX_BACKUP_BYTES = 4 * 1024 * 1024
    }
}
