/*
 * Backs the RecordAudioPermission interface with the platform's permission check against the
 * application context.
 */
package com.meldenor.stream.core.streaming

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Real Android impl: reads the live `RECORD_AUDIO` runtime grant. */
class AndroidRecordAudioPermission @Inject constructor(
    @ApplicationContext private val context: Context,
) : RecordAudioPermission {
    /**
     * A getter with no stored value, so each read calls checkSelfPermission again and a grant or
     * revocation made while the app runs shows up on the next read; any result other than
     * PERMISSION_GRANTED yields false.
     */
    override val isGranted: Boolean
        get() = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
}
