/*
 * Adapts a NewCaseViewModel to a nullable-string callback that forwards the selected client id.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::updateSelectedClient */
internal class NewCaseSelectedClientFunction(private val viewModel: NewCaseViewModel) :
    Function1<String?, Unit> {
    /**
     * A null id is passed on unchanged to updateSelectedClient.
     */
    override fun invoke(id: String?) = viewModel.updateSelectedClient(id)
}
