/*
 * Shared helpers for the order tests that create and reload cases through casesRepository,
 * blocking until each call returns.
 */
package com.gallazo.snapdragonlab.orders

import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.data.model.NewCaseOrder
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * A getter, so each use reads the repository of the current session.
 */
val repo get() = SessionRepository.casesRepository

/** A unique prefix for this test's patient references (the database is shared). */
fun tag() = "OR-" + UUID.randomUUID().toString().take(8)

/**
 * Fills the remaining required fields with fixed values, so callers vary only owner, reference,
 * due date, case type and client.
 */
fun newCase(by: String, ref: String, due: String? = null, type: String = "Crown / Bridge", clientId: String? = null): CaseOrder =
    runBlocking {
        repo.submitCase(NewCaseOrder(
            submittedBy = by, patientRef = ref, caseType = type, caseClass = "Fixed", rush = false, toothNumbers = listOf(8),
            dueDate = due, impressionType = "Digital Scan", retentionRequested = false, clientId = clientId,
        ))
    }

fun reload(id: String): CaseOrder = runBlocking { repo.loadCaseById(id) }
