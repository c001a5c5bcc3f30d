/*
 * Adapts a NewCaseViewModel to a string callback that forwards each edit of the patient reference.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::updatePatientRef */
internal class NewCasePatientRefFunction(private val viewModel: NewCaseViewModel) :
    Function1<String, Unit> {
    override fun invoke(value: String) = viewModel.updatePatientRef(value)
}
