/*
 * Turns picked URIs into name-and-bytes pairs, replaces the pending reject photos with them and
 * raises the confirmation flag; it does nothing when no read succeeds.
 */
package com.gallazo.snapdragonlab.ui.orders

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/** Reads picked photos into [pendingRejectPhotos] and shows the reject confirmation. */
suspend fun addRejectPhotos(
    uris: List<Uri>,
    context: Context,
    pendingRejectPhotos: MutableState<List<Pair<String, ByteArray>>>,
    showRejectConfirm: MutableState<Boolean>,
) {
    val added = uris.mapNotNull { uri ->
        val name = queryFileName(context, uri) ?: uri.lastPathSegment ?: "photo"
        // A stream that cannot be opened gives null, so mapNotNull drops that URI.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?.let { name to it }
    }
    if (added.isNotEmpty()) {
        pendingRejectPhotos.value = added
        showRejectConfirm.value = true
    }
}
