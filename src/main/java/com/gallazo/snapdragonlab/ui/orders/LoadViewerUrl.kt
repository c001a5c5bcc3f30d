package com.gallazo.snapdragonlab.ui.orders

import androidx.compose.runtime.MutableState

import com.gallazo.snapdragonlab.data.model.CaseAttachment

/** Resolves an attachment's signed URL for the in-app viewer. */
suspend fun loadViewerUrl(
    model: CaseDetailViewModel,
    attachment: CaseAttachment,
    urlState: MutableState<String?>,
) {
    // Assigned even when null, so an earlier URL is cleared rather than kept.
    urlState.value = model.createSignedUrl(attachment.filePath)
}
