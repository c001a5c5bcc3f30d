package com.gallazo.snapdragonlab.ui.orders

import com.gallazo.snapdragonlab.data.model.CaseOrder

/**
 * Turns a per-order key into an index lookup; the index must be within items.
 */
private class OrdersItemsKeyAt(
    private val key: (CaseOrder) -> Any?,
    private val items: List<CaseOrder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
