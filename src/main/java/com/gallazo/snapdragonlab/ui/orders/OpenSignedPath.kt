package com.gallazo.snapdragonlab.ui.orders

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Creates a signed URL for a storage path and opens it in an external viewer.
 */
suspend fun openSignedPath(model: CaseDetailViewModel, path: String, context: Context) {
    // A null signed URL opens nothing; no view intent is started.
    model.createSignedUrl(path)?.let { url ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
