/*
 * Adapts a NewCaseViewModel to a Boolean callback that forwards whether a due date is wanted.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::updateWantsDueDate */
internal class NewCaseWantsDueDateFunction(private val viewModel: NewCaseViewModel) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) = viewModel.updateWantsDueDate(value)
}
