package com.gallazo.snapdragonlab.ui.orders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.CaseOrder

/**
 * Draws one order row followed by a divider; the index must be valid for items.
 */
private class OrdersItemContent(
    private val items: List<CaseOrder>,
    private val viewModel: OrdersViewModel,
    private val todayStr: String,
    private val onOpenCase: (String) -> Unit,
    private val profileNameById: State<Map<String, String>>,
    private val clientNameById: State<Map<String, String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val order = items[index]
        // Reading both State values here makes the row recompose when either name map changes.
        val owner =
            SessionRepository.staffRepository.ownerLabel(
                order.clientId,
                order.practiceName,
                order.submittedBy,
                profileNameById.value,
                clientNameById.value,
            )
        OrderRow(
            order = order,
            owner = owner,
            filesCount = viewModel.attachmentCounts[order.id] ?: 0,
            isStaffOrAdmin = viewModel.isStaffOrAdmin,
            todayStr = todayStr,
            onStatusChange = { viewModel.updateStatus(order.id, it) },
            onCancelCase = { viewModel.cancelCase(order.id) },
            onOpenCase = { onOpenCase(order.id) },
        )
        HorizontalDivider()
    }
}
