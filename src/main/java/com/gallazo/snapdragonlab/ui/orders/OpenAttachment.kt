package com.gallazo.snapdragonlab.ui.orders

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.gallazo.snapdragonlab.data.model.CaseAttachment

/**
 * Creates a signed URL for an attachment and opens it in the device's
 * default viewer.
 */
suspend fun openAttachment(model: CaseDetailViewModel, attachment: CaseAttachment, context: Context) {
    // Nothing is opened when no signed URL comes back; the URL is parsed unchanged.
    model.createSignedUrl(attachment.filePath)?.let { url ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
