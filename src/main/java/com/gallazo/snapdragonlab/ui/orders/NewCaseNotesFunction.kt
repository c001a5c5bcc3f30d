/*
 * Adapts a NewCaseViewModel to a string callback that forwards each edit of the case notes.
 */
package com.gallazo.snapdragonlab.ui.orders

/** Method reference: viewModel::updateNotes */
internal class NewCaseNotesFunction(private val viewModel: NewCaseViewModel) : Function1<String, Unit> {
    override fun invoke(value: String) = viewModel.updateNotes(value)
}
