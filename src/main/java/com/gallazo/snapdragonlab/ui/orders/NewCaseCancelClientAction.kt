/*
 * Adapts a NewCaseViewModel to a no-argument callback that cancels client creation.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::cancelAddingClient */
internal class NewCaseCancelClientAction(private val viewModel: NewCaseViewModel) : () -> Unit {
    /**
     * Each call goes straight to the view model and keeps no state of its own.
     */
    override fun invoke() = viewModel.cancelAddingClient()
}
