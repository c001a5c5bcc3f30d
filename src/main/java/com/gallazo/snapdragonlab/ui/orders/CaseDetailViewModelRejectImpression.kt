/*
 * Flags a case's impression as defective: each photo is uploaded as a message file and sent to the
 * recipient as a direct message tied to the case, then the impression is rejected and the case and
 * history are reloaded. Any failure stops the remaining steps and sets actionError, while messages
 * already sent remain.
 */
package com.gallazo.snapdragonlab.ui.orders

import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.NewDirectMessage

internal suspend fun CaseDetailViewModel.rejectImpression(
    photos: List<Pair<String, ByteArray>>,
    myId: String,
    recipientId: String,
) {
    try {
        // Each photo is uploaded and sent as its own message,
        // then the impression is rejected.
        photos.forEach { (path, bytes) ->
            val fileId = SessionRepository.messagesRepository.uploadMessageFile(myId, path, bytes)
            SessionRepository.messagesRepository.sendMessage(
                NewDirectMessage(
                    senderId = myId, recipientId = recipientId,
                    body = "Impression flagged as defective — see attached photo.",
                    fileUrl = fileId, fileName = path, fileSize = bytes.size.toLong(),
                    caseId = caseId,
                ),
            )
        }
        // Reached only once every photo has been sent; an empty list comes straight here.
        SessionRepository.casesRepository.rejectImpression(caseId)
        actionError = null
        loadCase()
        loadStatusHistory()
    } catch (e: Exception) {
        actionError = e.message ?: "Couldn't reject the impression"
    } finally {
        isRejectingImpression = false
    }
}
