package com.gallazo.snapdragonlab.casedetail

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.SavedStateHandle
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.data.model.NewCaseOrder
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.orders.CaseDetailScreen
import com.gallazo.snapdragonlab.ui.orders.CaseDetailViewModel
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import com.gallazo.snapdragonlab.waitForText
import java.util.UUID
import kotlinx.coroutines.runBlocking

val cases get() = SessionRepository.casesRepository

/** A new case submitted by the seed client (the doctor), with a unique patient reference. */
fun newClientCase(caseClass: String = "Fixed"): CaseOrder {
    val doctor = signInAs(Account.CLIENT)
    return runBlocking {
        cases.submitCase(NewCaseOrder(
            submittedBy = doctor.id, patientRef = "CD-" + UUID.randomUUID().toString().take(8),
            caseType = "Crown / Bridge", caseClass = caseClass, rush = false, toothNumbers = listOf(8),
            dueDate = "2031-05-20", impressionType = "Digital Scan", retentionRequested = false,
        ))
    }
}

fun reload(id: String): CaseOrder = runBlocking { cases.loadCaseById(id) }

/** Shows CaseDetailScreen for the case, as its route would, and waits for its details. */
fun ComposeContentTestRule.showCase(case: CaseOrder): CaseDetailViewModel {
    val vm = CaseDetailViewModel(SavedStateHandle(mapOf("caseId" to case.id)))
    setContent { SnapDragonLabTheme { CaseDetailScreen(onBack = {}, viewModel = vm) } }
    waitForText("Order #${case.orderNumber}")
    return vm
}

/** Scrolls the detail list to the node, once it exists (lazy rows off screen are not composed). */
fun ComposeContentTestRule.scrollTo(node: SemanticsMatcher) {
    waitUntil(20_000) { runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(node) }.isSuccess }
}
