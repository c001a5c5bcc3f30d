/*
 * Adapts a NewCaseViewModel to a Boolean callback that forwards the retention-requested flag.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::updateRetentionRequested */
internal class NewCaseRetentionFunction(private val viewModel: NewCaseViewModel) :
    Function1<Boolean, Unit> {
    /**
     * The flag is passed through unchanged and nothing is stored in this class.
     */
    override fun invoke(value: Boolean) = viewModel.updateRetentionRequested(value)
}
