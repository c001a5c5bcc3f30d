/*
 * Reads each picked photo's bytes through the content resolver and adds it to the view model under
 * a name built from the clock and its position.
 */
package com.gallazo.snapdragonlab.ui.orders

import android.content.Context
import android.net.Uri

internal suspend fun addPhotos(uris: List<Uri>, context: Context, model: NewCaseViewModel) {
    uris.forEachIndexed { i, uri ->
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        // Example: the second URI read at millisecond 5000 becomes photo_5000_1.jpg, and the index
        // keeps two names apart when they share a millisecond.
        if (bytes != null) model.addFile("photo_${System.currentTimeMillis()}_$i.jpg", bytes)
    }
}
