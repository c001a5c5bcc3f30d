/*
 * Adapts a NewCaseViewModel to an Int callback that toggles the given tooth number.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::toggleTooth */
internal class NewCaseToothFunction(private val viewModel: NewCaseViewModel) : Function1<Int, Unit> {
    override fun invoke(toothNumber: Int) = viewModel.toggleTooth(toothNumber)
}
