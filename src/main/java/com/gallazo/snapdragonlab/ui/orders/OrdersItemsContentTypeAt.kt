package com.gallazo.snapdragonlab.ui.orders

import com.gallazo.snapdragonlab.data.model.CaseOrder

/**
 * Maps an index to that order's content type; an out-of-range index throws.
 */
private class OrdersItemsContentTypeAt(
    private val contentType: (CaseOrder) -> Any?,
    private val items: List<CaseOrder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
