/*
 * Adapts a NewCaseViewModel to a no-argument callback that starts adding a client.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::startAddingClient */
internal class NewCaseStartClientAction(private val viewModel: NewCaseViewModel) : () -> Unit {
    override fun invoke() = viewModel.startAddingClient()
}
