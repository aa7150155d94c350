package com.meldenor.stream.overlay

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import kotlinx.coroutines.CoroutineScope

/**
 * Writes [bitmap] as a JPEG named [displayName] under Pictures/MeldeNorStream
 * via MediaStore. Returns true on success.
 *
 * The row stays `IS_PENDING` until the write completes so a partial write
 * isn't visible to the gallery.
 */
internal class GallerySaveTask(
    private val context: Context,
    private val displayName: String,
    private val bitmap: Bitmap,
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            // The extension is added here, so displayName should come without one.
            put(MediaStore.Images.Media.DISPLAY_NAME, "$displayName.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                "Pictures/MeldeNorStream"
            )
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // A failed insert or a null uri means no row exists, so just report false.
        val uri = runCatching {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull() ?: return false
        return try {
            // A null stream or a compress that returns false both count as not saved.
            val saved = resolver.openOutputStream(uri)?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            } ?: false
            if (saved) {
                // Clearing first makes the update touch only IS_PENDING, not the name or path.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                runCatching { resolver.update(uri, values, null, null) }
            } else {
                // Removes the pending row after a failed compress so no empty entry is left.
                runCatching { resolver.delete(uri, null, null) }
            }
            saved
        } catch (e: Throwable) {
            // A failed write would leave an orphaned `IS_PENDING=1` row;
            // delete it.
            runCatching { resolver.delete(uri, null, null) }
            false
        }
    }
}
