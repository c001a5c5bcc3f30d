/*
 * Adapts a NewCaseViewModel to a string callback that forwards the text typed for the new client's
 * name.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::updateNewClientName */
internal class NewCaseNewClientNameFunction(private val viewModel: NewCaseViewModel) :
    Function1<String, Unit> {
    override fun invoke(value: String) = viewModel.updateNewClientName(value)
}
