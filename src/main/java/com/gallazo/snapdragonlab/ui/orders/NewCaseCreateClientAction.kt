/*
 * Adapts a NewCaseViewModel to a no-argument callback that creates a client.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::createClient */
internal class NewCaseCreateClientAction(private val viewModel: NewCaseViewModel) : () -> Unit {
    override fun invoke() = viewModel.createClient()
}
