/*
 * Adapts a NewCaseViewModel to a one-argument callback that passes each chosen CaseType on to the
 * view model.
 */
package com.gallazo.snapdragonlab.ui.orders

import com.gallazo.snapdragonlab.data.model.CaseType

/** Method reference: viewModel::updateCaseType */
internal class NewCaseCaseTypeFunction(private val viewModel: NewCaseViewModel) :
    Function1<CaseType, Unit> {
    /**
     * The callback returns Unit, so it fits where a (CaseType) -> Unit is expected.
     */
    override fun invoke(type: CaseType) = viewModel.updateCaseType(type)
}
