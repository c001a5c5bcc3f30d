package com.gallazo.snapdragonlab.ui.orders

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * The display name the content provider gives for [uri] (OpenableColumns.DISPLAY_NAME); null when
 * the query fails or has no name, so callers fall back to the URI's last path segment.
 */
fun queryFileName(context: Context, uri: Uri): String? = try {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
    }
} catch (e: Exception) {
    null
}
