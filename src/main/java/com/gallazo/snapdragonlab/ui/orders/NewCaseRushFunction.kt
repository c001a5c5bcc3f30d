/*
 * Adapts a NewCaseViewModel to a Boolean callback that forwards the rush checkbox state.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::updateRush */
internal class NewCaseRushFunction(private val viewModel: NewCaseViewModel) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) = viewModel.updateRush(checked)
}
