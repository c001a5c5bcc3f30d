package com.gallazo.snapdragonlab.ui.orders

import com.gallazo.snapdragonlab.data.model.CaseOrder

/**
 * Returns null for every order, so no per-order key is supplied.
 */
private object OrdersItemsDefaultKey : (CaseOrder) -> Nothing? {
    override fun invoke(p1: CaseOrder) = null
}
