/*
 * Reads and writes dental lab cases through the shared Supabase client: the cases table plus
 * attachments, status history, notes, try-ins and clients, and files in the case-files bucket.
 * Status changes go through updateStatus, markDelivered or submitCase, which write the cases row
 * first and then add a case_status_history row via recordStatus. That history is later read by
 * previousStatus to restore a case after a Try-In or an impression lock. Visibility is decided in
 * two ways: loadCases reads the session itself, while the dashboard, month and due-date queries
 * take userId and isStaffOrAdmin from the caller and filter submitted_by only for non-staff.
 * Rejecting an impression also sends photo messages through the session's MessagesRepository
 * before the status changes.
 */
package com.gallazo.snapdragonlab.data.repository

import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.core.session.SessionState
import com.gallazo.snapdragonlab.core.session.isStaffOrAdmin
import com.gallazo.snapdragonlab.core.supabase.SupabaseClientProvider
import com.gallazo.snapdragonlab.data.model.CaseAttachment
import com.gallazo.snapdragonlab.data.model.CaseNote
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.data.model.CaseStatusHistoryEntry
import com.gallazo.snapdragonlab.data.model.CaseStatusHistoryRow
import com.gallazo.snapdragonlab.data.model.CaseTryIn
import com.gallazo.snapdragonlab.data.model.Client
import com.gallazo.snapdragonlab.data.model.NewCaseAttachment
import com.gallazo.snapdragonlab.data.model.NewCaseNote
import com.gallazo.snapdragonlab.data.model.NewCaseOrder
import com.gallazo.snapdragonlab.data.model.NewDirectMessage
import com.gallazo.snapdragonlab.data.model.impressionLockStatuses
import com.gallazo.snapdragonlab.data.model.statusOptionsForCaseClass
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Count
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.storage.storage
import java.time.Instant
import kotlin.time.Duration.Companion.hours
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cases and everything hanging off them: attachments, status history, notes, try-ins, clients.
 * Every status change also records a case_status_history row.
 */
class CasesRepository {

    /**
     * One shared client for the whole repository; every query and storage call below goes through
     * it.
     */
    private val client = SupabaseClientProvider.client

    /**
     * Archived or not-archived cases, newest first. Staff and administrators see every case,
     * everyone else only the cases they submitted.
     */
    suspend fun loadCases(showArchived: Boolean): List<CaseOrder> {
        // The session is read once per call, so a role change is seen on the next load.
        val session = SessionRepository.state.value
        // This parses as "null for staff, otherwise the current user id, or return an empty list
        // when there is no user", so a signed-out non-staff user gets no cases rather than every
        // case.
        val ownId = if (session.isStaffOrAdmin) null else currentUserId() ?: return emptyList()
        return client.from("cases").select {
            filter {
                eq("archived", showArchived)
                // The submitted_by filter is added only when ownId is non-null, that is, only for
                // non-staff.
                ownId?.let { eq("submitted_by", it) }
            }
            order("created_at", Order.DESCENDING)
        }.decodeList<CaseOrder>()
    }

    /** case id -> number of attachments; cases without attachments are absent. */
    suspend fun loadAttachmentCounts(caseIds: List<String>): Map<String, Int> {
        // An empty id list returns at once without a request.
        if (caseIds.isEmpty()) return emptyMap()
        // Only case_id is selected, and counting is done on the client: rows for cases a, a and b
        // give {a=2, b=1}.
        return client.from("case_attachments").select(Columns.raw("case_id")) {
            filter { isIn("case_id", caseIds) }
        }.decodeList<CaseIdRow>().groupingBy { it.caseId }.eachCount()
    }

    suspend fun updateStatus(caseId: String, newStatus: String) {
        // The cases row is updated before the history row is inserted. If the update throws, no
        // history is written for a status that was never set.
        client.from("cases").update({ set("status", newStatus) }) { filter { eq("id", caseId) } }
        // changedBy defaults to currentUserId(), so the history records whoever is signed in now.
        recordStatus(caseId, newStatus)
    }

    suspend fun cancelCase(caseId: String) {
        // Cancelling goes through updateStatus, so it is recorded in case_status_history like any
        // other change.
        updateStatus(caseId, "Cancelled")
    }

    /** Active cases (status in [statuses], not archived), newest first; non-staff only their own. */
    suspend fun loadDashboardCases(statuses: List<String>, userId: String, isStaffOrAdmin: Boolean): List<CaseOrder> =
        client.from("cases").select {
            filter {
                isIn("status", statuses)
                eq("archived", false)
                // Staff and administrators see matching cases from every submitter; others see
                // only their own.
                if (!isStaffOrAdmin) eq("submitted_by", userId)
            }
            order("created_at", Order.DESCENDING)
        }.decodeList<CaseOrder>()

    /** Cases created in [monthStart, nextMonthStart); non-staff count only their own. */
    suspend fun countCasesCreatedThisMonth(
        monthStart: String,
        nextMonthStart: String,
        userId: String,
        isStaffOrAdmin: Boolean,
    ): Int {
        val result = client.from("cases").select(Columns.raw("id")) {
            // An exact count is asked of the server so the number does not depend on decoding
            // rows.
            count(Count.EXACT)
            filter {
                gte("created_at", monthStart)
                lt("created_at", nextMonthStart)
                if (!isStaffOrAdmin) eq("submitted_by", userId)
            }
        }
        // If the response carries no count, the decoded id rows are counted instead.
        return result.countOrNull()?.toInt() ?: result.decodeList<IdRow>().size
    }

    /** Distinct cases whose status was set to Delivered in [monthStart, nextMonthStart). */
    suspend fun countDeliveredThisMonth(monthStart: String, nextMonthStart: String): Int =
        client.from("case_status_history").select(Columns.raw("case_id")) {
            // This reads history rows rather than the cases table, so a case counts even if it has
            // since left Delivered.
            filter {
                eq("status", "Delivered")
                gte("changed_at", monthStart)
                lt("changed_at", nextMonthStart)
            }
        }.decodeList<CaseIdRow>().map { it.caseId }.distinct().size

    /** Status changes in [monthStart, monthEnd) with their case; non-staff only for their own cases. */
    suspend fun loadCaseStatusHistoryForMonth(
        monthStart: String,
        monthEnd: String,
        userId: String,
        isStaffOrAdmin: Boolean,
    ): List<CaseStatusHistoryEntry> =
        client.from("case_status_history").select(
            Columns.raw(
                "case_id, status, changed_at, cases(case_type, order_number, original_order_number, " +
                    "case_class, patient_ref, submitted_by, practice_name, client_id)"
            )
        ) {
            // The range is half-open: a change at exactly monthEnd belongs to the next month.
            filter {
                gte("changed_at", monthStart)
                lt("changed_at", monthEnd)
            }
            // The embedded cases(...) selection joins each history row to its case, and that case
            // becomes caseInfo.
            order("changed_at", Order.ASCENDING)
        }.decodeList<CaseStatusHistoryEntry>()
            .filter { isStaffOrAdmin || it.caseInfo.submittedBy == userId }

    /** Cases created in [monthStart, monthEnd) per client, most first; unlinked cases by practice name. */
    suspend fun loadClinicStats(monthStart: String, monthEnd: String): List<ClinicStat> {
        // Only the two columns needed for grouping are fetched.
        val rows = client.from("cases").select(Columns.raw("client_id, practice_name")) {
            filter {
                gte("created_at", monthStart)
                lt("created_at", monthEnd)
            }
        }.decodeList<ClinicRow>()
        // Client names are loaded in one extra request and looked up by id.
        val names = fetchClients().associate { it.id to it.name }
        // Linked cases are grouped by client id whatever their practice_name says. Unlinked cases
        // are grouped by practice_name. For example, (c1,"A"), (c1,"B"), (null,"X") and
        // (null,null) give the groups c1=2, "X"=1 and "No clinic"=1.
        return rows.groupBy { it.clientId to (if (it.clientId == null) it.practiceName else null) }
            .map { (key, group) ->
                val (clientId, practiceName) = key
                // The name is the client's name when the id is found among the clients. Otherwise
                // it is a non-blank practice name, and failing that it is "No clinic".
                ClinicStat(
                    clientId = clientId,
                    clientName = clientId?.let { names[it] } ?: practiceName?.ifBlank { null } ?: "No clinic",
                    count = group.size,
                )
            }
            .sortedByDescending { it.count }
    }

    /** Not-archived cases due in [fromDate, toDate) (yyyy-MM-dd); non-staff only their own. */
    suspend fun loadDueCases(fromDate: String, toDate: String, userId: String, isStaffOrAdmin: Boolean): List<CaseOrder> =
        client.from("cases").select {
            // Dates are yyyy-MM-dd text, so the comparisons follow calendar order, and toDate
            // itself is excluded.
            filter {
                gte("due_date", fromDate)
                lt("due_date", toDate)
                eq("archived", false)
                if (!isStaffOrAdmin) eq("submitted_by", userId)
            }
            // The nearest due date comes first.
            order("due_date", Order.ASCENDING)
        }.decodeList<CaseOrder>()

    /** Throws NoSuchElementException when there is no such case. */
    suspend fun loadCaseById(caseId: String): CaseOrder =
        client.from("cases").select { filter { eq("id", caseId) } }
            .decodeList<CaseOrder>()
            .firstOrNull() ?: throw NoSuchElementException("No case $caseId")

    /**
     * Attachments are listed oldest first, in upload order.
     */
    suspend fun loadAttachments(caseId: String): List<CaseAttachment> =
        client.from("case_attachments").select {
            filter { eq("case_id", caseId) }
            order("created_at", Order.ASCENDING)
        }.decodeList<CaseAttachment>()

    /** Active cases (not archived, not Cancelled, Shipped or Delivered) linked to this pan. */
    suspend fun loadCasesByPanId(panId: String): List<CaseOrder> =
        client.from("cases").select {
            // Only archived is filtered on the server.
            filter {
                eq("pan_id", panId)
                eq("archived", false)
            }
            // The Cancelled, Shipped and Delivered cases are dropped on the client after the
            // fetch.
            order("created_at", Order.DESCENDING)
        }.decodeList<CaseOrder>().filter { it.status !in setOf("Cancelled", "Shipped", "Delivered") }

    /**
     * Status and delivered_by are set in one update, and then history is recorded, as updateStatus
     * does.
     */
    suspend fun markDelivered(caseId: String, deliveredBy: String?) {
        client.from("cases").update({
            set("status", "Delivered")
            set("delivered_by", deliveredBy)
        }) { filter { eq("id", caseId) } }
        // A Delivered row here is what countDeliveredThisMonth counts.
        recordStatus(caseId, "Delivered")
    }

    /**
     * Clients are sorted by name; loadClinicStats also calls this for its lookup.
     */
    suspend fun fetchClients(): List<Client> =
        client.from("clients").select { order("name", Order.ASCENDING) }.decodeList<Client>()

    /**
     * select() returns the inserted row, so the result carries the id the database generated.
     */
    suspend fun createClient(name: String): Client =
        client.from("clients").insert(NewClient(name)) { select() }.decodeSingle<Client>()

    /** Links the case to a client (or none) and keeps practice_name as that client's name. */
    suspend fun updateClientId(caseId: String, clientId: String?, clientName: String?) {
        // Both columns are written together, so passing null for both unlinks the case and clears
        // practice_name. No status history is written for this change.
        client.from("cases").update({
            set("client_id", clientId)
            set("practice_name", clientName)
        }) { filter { eq("id", caseId) } }
    }

    /**
     * A null staffId clears the assignment.
     */
    suspend fun updateAssignedTo(caseId: String, staffId: String?) {
        client.from("cases").update({ set("assigned_to", staffId) }) { filter { eq("id", caseId) } }
    }

    /**
     * A null panId unlinks the case from its pan, and loadCasesByPanId then no longer returns it.
     */
    suspend fun updatePanId(caseId: String, panId: String?) {
        client.from("cases").update({ set("pan_id", panId) }) { filter { eq("id", caseId) } }
    }

    /**
     * Archived cases drop out of loadCases(false), the dashboard and the due lists.
     */
    suspend fun updateArchived(caseId: String, archived: Boolean) {
        client.from("cases").update({ set("archived", archived) }) { filter { eq("id", caseId) } }
    }

    /** Uploads to case-files at "<caseId>/<millis>_<fileName>" and records the attachment. */
    suspend fun uploadCaseFile(caseId: String, userId: String, fileName: String, bytes: ByteArray) {
        // The millisecond prefix keeps repeated uploads of one file name apart: case c1 and
        // "scan.stl" at 1234 give "c1/1234_scan.stl".
        val path = "$caseId/${System.currentTimeMillis()}_$fileName"
        // With upsert off, an existing object at the path makes the upload fail instead of being
        // overwritten.
        client.storage.from("case-files").upload(path, bytes) { upsert = false }
        // The attachment row is written only after the upload returns, and it stores the same path
        // that createSignedUrl later signs.
        client.from("case_attachments").insert(
            NewCaseAttachment(
                caseId = caseId,
                uploadedBy = userId,
                filePath = path,
                fileName = fileName,
                fileSize = bytes.size.toLong(),
            )
        )
    }

    /**
     * Sends each photo to the doctor as a message that names the case, then rejects the
     * impression.
     */
    suspend fun rejectImpression(
        caseId: String,
        userId: String,
        doctorId: String,
        photos: List<Pair<String, ByteArray>>,
    ) {
        // Photo messages use the session's messages repository, so the files go to message-files,
        // not case-files.
        val messagesRepository = SessionRepository.messagesRepository
        // Photos are sent one at a time in list order. If one throws, the later photos and the
        // status change are skipped.
        photos.forEach { (name, bytes) ->
            val path = messagesRepository.uploadMessageFile(userId, name, bytes)
            messagesRepository.sendMessage(
                NewDirectMessage(
                    senderId = userId, recipientId = doctorId,
                    body = "Impression flagged as defective — see attached photo.",
                    fileUrl = path, fileName = name, fileSize = bytes.size.toLong(),
                    caseId = caseId,
                ),
            )
        }
        // The status changes only after every photo message has been sent. An empty photo list
        // changes the status alone.
        rejectImpression(caseId)
    }

    /**
     * This overload changes the status without sending any messages.
     */
    suspend fun rejectImpression(caseId: String) {
        updateStatus(caseId, "Impression Rejected")
    }

    suspend fun loadTryIns(caseId: String): List<CaseTryIn> =
        client.from("case_try_ins").select {
            filter { eq("case_id", caseId) }
            // Attempts are listed in ascending order, 1, 2, 3 and so on.
            order("attempt", Order.ASCENDING)
        }.decodeList<CaseTryIn>()

    /** Records the next try-in attempt; a case whose class has a "Try-In" stage moves to it. */
    suspend fun sendCaseToTryIn(caseId: String, notes: String?) {
        // The attempt number is one more than the try-ins already stored, so a case with two
        // try-ins records attempt 3.
        val attempt = loadTryIns(caseId).size + 1
        client.from("case_try_ins").insert(
            NewTryIn(caseId = caseId, attempt = attempt, notes = notes, sentByName = currentUserName())
        )
        // The case is reloaded to read its caseClass, so only classes whose status options include
        // "Try-In" move to it.
        val case = loadCaseById(caseId)
        if ("Try-In" in statusOptionsForCaseClass(case.caseClass)) updateStatus(caseId, "Try-In")
    }

    /** Closes the open try-in with its outcome; a case in "Try-In" goes back to its earlier status. */
    suspend fun returnCaseFromTryIn(caseId: String, outcome: String, notes: String?) {
        val open = client.from("case_try_ins").select {
            filter {
                eq("case_id", caseId)
                // This selects try-ins not yet returned (returned_at is null).
                filter("returned_at", FilterOperator.IS, "null")
            }
            // The open try-in with the highest attempt is closed.
            order("attempt", Order.DESCENDING)
            limit(1)
        }.decodeList<CaseTryIn>().firstOrNull() ?: throw IllegalStateException("No try-in is out for this case")
        client.from("case_try_ins").update({
            set("returned_at", Instant.now().toString())
            set("outcome", outcome)
            // Null notes keep the notes written when the case was sent out.
            if (notes != null) set("notes", notes)
            set("received_by_name", currentUserName())
        }) { filter { eq("id", open.id) } }
        // The status is restored only if the case is still in Try-In; a case moved elsewhere
        // meanwhile keeps its status.
        if (loadCaseById(caseId).status == "Try-In") {
            // History Submitted, In Production, Try-In restores In Production, and the restored
            // status is then recorded again.
            updateStatus(caseId, previousStatus(caseId, setOf("Try-In")))
        }
    }

    /**
     * Records the doctor's statement; the case leaves the rejected-impression lock and goes back
     * to the status it had before.
     */
    suspend fun acceptFitmentResponsibility(caseId: String, statement: String) {
        // The statement and the time it was accepted are stored before any status change.
        client.from("cases").update({
            set("fitment_statement", statement)
            set("fitment_accepted_at", Instant.now().toString())
        }) { filter { eq("id", caseId) } }
        // Only a case still in one of the impressionLockStatuses is moved back.
        if (loadCaseById(caseId).status in impressionLockStatuses) {
            // Every lock status is excluded when looking back, so the case returns to the last
            // status it had before the lock began.
            updateStatus(caseId, previousStatus(caseId, impressionLockStatuses))
        }
    }

    suspend fun requestNewImpression(caseId: String) {
        // This status change is recorded in history like the others.
        updateStatus(caseId, "Awaiting New Impression")
    }

    suspend fun loadCaseStatusHistory(caseId: String): List<CaseStatusHistoryRow> =
        client.from("case_status_history").select(Columns.raw("status, changed_at, changed_by")) {
            filter { eq("case_id", caseId) }
            // The history is sorted oldest first, so previousStatus can take the last match as the
            // latest.
            order("changed_at", Order.ASCENDING)
        }.decodeList<CaseStatusHistoryRow>()

    suspend fun loadCaseNotes(caseId: String): List<CaseNote> =
        client.from("case_notes").select {
            filter { eq("case_id", caseId) }
            // Notes are listed oldest first.
            order("created_at", Order.ASCENDING)
        }.decodeList<CaseNote>()

    suspend fun addCaseNote(note: NewCaseNote) {
        // The caller supplies authorId; this method does not fill it in.
        client.from("case_notes").insert(note)
    }

    /** A link to a private case-files object, valid for one hour. */
    suspend fun createSignedUrl(path: String): String? =
        client.storage.from("case-files").createSignedUrl(path, 1.hours)

    /** Inserts the case and returns it as stored (with its order number). */
    suspend fun submitCase(input: NewCaseOrder): CaseOrder {
        // select() returns the stored row, including fields the database fills in such as id,
        // status and order number.
        val created = client.from("cases").insert(input) { select() }.decodeSingle<CaseOrder>()
        // The first history row uses the submitter from the input as changedBy, not the signed-in
        // user.
        recordStatus(created.id, created.status, input.submittedBy)
        return created
    }

    /**
     * The default changedBy is evaluated on each call and may be null when no one is signed in.
     */
    private suspend fun recordStatus(caseId: String, status: String, changedBy: String? = currentUserId()) {
        client.from("case_status_history").insert(NewStatusHistory(caseId, status, changedBy))
    }

    /** The latest recorded status of the case outside [excluded]; "Submitted" when there is none. */
    private suspend fun previousStatus(caseId: String, excluded: Set<String>): String =
        loadCaseStatusHistory(caseId).lastOrNull { it.status !in excluded }?.status ?: "Submitted"

    /**
     * The approved profile id is used first; otherwise the authenticated user's id, or null.
     */
    private fun currentUserId(): String? =
        (SessionRepository.state.value as? SessionState.Approved)?.profile?.id
            ?: client.auth.currentUserOrNull()?.id

    /**
     * The name is used when it is not blank, otherwise the email. The result is null unless the
     * session is Approved.
     */
    private fun currentUserName(): String? =
        (SessionRepository.state.value as? SessionState.Approved)?.profile?.let { it.name?.ifBlank { null } ?: it.email }

    /**
     * This is the row shape for case_id-only selects, used by the attachment and delivered counts.
     */
    @Serializable
    private data class CaseIdRow(@SerialName("case_id") val caseId: String)

    /**
     * This row is used only for the fallback count in countCasesCreatedThisMonth.
     */
    @Serializable
    private data class IdRow(val id: String)

    /**
     * Both fields are nullable with defaults, so cases with no client or no practice name still
     * decode.
     */
    @Serializable
    private data class ClinicRow(
        @SerialName("client_id") val clientId: String? = null,
        @SerialName("practice_name") val practiceName: String? = null,
    )

    /**
     * The insert body for clients holds just the name; the id comes back from the database.
     */
    @Serializable
    private data class NewClient(val name: String)

    /**
     * This is the insert body behind recordStatus; changedBy may be null.
     */
    @Serializable
    private data class NewStatusHistory(
        @SerialName("case_id") val caseId: String,
        val status: String,
        @SerialName("changed_by") val changedBy: String?,
    )

    /**
     * This is the insert body for a new try-in. returned_at is left unset, which is what makes the
     * row "open" for returnCaseFromTryIn.
     */
    @Serializable
    private data class NewTryIn(
        @SerialName("case_id") val caseId: String,
        val attempt: Int,
        val notes: String?,
        @SerialName("sent_by_name") val sentByName: String?,
    )
}
