/*
 * Reads the bytes of each picked document through the content resolver and passes them, with a
 * display name, to the view model in list order.
 */
package com.gallazo.snapdragonlab.ui.orders

import android.content.Context
import android.net.Uri

internal suspend fun addDocuments(uris: List<Uri>, context: Context, model: NewCaseViewModel) {
    for (uri in uris) {
        // Example: if no name comes back from queryFileName and the URI has no last path segment,
        // the file is named "file".
        val name = queryFileName(context, uri) ?: uri.lastPathSegment ?: "file"
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        // When openInputStream returns null, that URI is skipped and the loop moves on.
        if (bytes != null) model.addFile(name, bytes)
    }
}
