/*
 * Holds ready-made composable slot lambdas for a case detail screen, such as icons, section
 * dividers, dialog titles and texts, and button labels. Each one is a `val` on a singleton
 * `object`, so it is created once and callers pass the same lambda instance into Material3 slot
 * parameters. Lambdas with no receiver fit title, text, icon and placeholder slots. `RowScope`
 * lambdas fit button content slots, and `LazyItemScope` lambdas can only be called inside a lazy
 * list item.
 */
package com.gallazo.snapdragonlab.ui.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object CaseDetailSlots {
  /**
   * No `tint` is given, so `Icon` uses the current `LocalContentColor`. The icon therefore follows
   * whatever surface it is placed on.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * The `LazyItemScope` receiver restricts use to a lazy list item block. With 0.dp horizontal
   * padding the divider spans the item's full width, and 16.dp vertical padding adds 32.dp of
   * space in total around the line.
   */
  val detailsDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp))
  }

  /**
   * Same divider as detailsDivider, but a separate instance. Editing one leaves the others unchanged.
   */
  val attachmentsDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp))
  }

  /**
   * Same padding as the other dividers, kept as its own instance for the try-in section.
   */
  val tryInDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp))
  }

  /**
   * Same padding as the other dividers, kept as its own instance for the history section.
   */
  val historyDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp))
  }

  /**
   * The tint is a fixed white rather than a theme colour, so it does not change between light and
   * dark themes.
   */
  val closeViewerIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
  }

  val cancelCaseTitle: @Composable () -> Unit = {
    Text("Cancel this case?")
  }

  val cancelCaseText: @Composable () -> Unit = {
    Text("This cannot be undone.")
  }

  /**
   * The `RowScope` receiver matches the content slot of `Button` and `TextButton`.
   */
  val confirmCancelCaseLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel Case")
  }

  val keepCaseLabel: @Composable RowScope.() -> Unit = {
    Text("Keep Case")
  }

  val rejectImpressionTitle: @Composable () -> Unit = {
    Text("Reject this impression?")
  }

  val rejectImpressionLabel: @Composable RowScope.() -> Unit = {
    Text("Reject Impression")
  }

  /**
   * Each dialog has its own "Cancel" label instance with identical text. Changing one leaves the
   * others unchanged.
   */
  val cancelRejectLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  val panIdLabel: @Composable () -> Unit = {
    Text("Pan ID")
  }

  val savePanIdLabel: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  val newClientNameLabel: @Composable () -> Unit = {
    Text("New client name")
  }

  val createClientLabel: @Composable RowScope.() -> Unit = {
    Text("Create")
  }

  val cancelNewClientLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  val addNewClientLabel: @Composable RowScope.() -> Unit = {
    Text("+ Add a New Client")
  }

  val fitmentTitle: @Composable () -> Unit = {
    Text("Accept Fitment Responsibility?")
  }

  val fitmentText: @Composable () -> Unit = {
    Text("I acknowledge this impression was flagged as defective and accept responsibility for the fitment of the final restoration.")
  }

  val acceptFitmentLabel: @Composable RowScope.() -> Unit = {
    Text("I Accept")
  }

  val cancelFitmentLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  val newImpressionTitle: @Composable () -> Unit = {
    Text("Send a new impression?")
  }

  val newImpressionText: @Composable () -> Unit = {
    Text("The case will move to Awaiting New Impression until the lab receives it.")
  }

  val sendNewImpressionLabel: @Composable RowScope.() -> Unit = {
    Text("Send New Impression")
  }

  val cancelNewImpressionLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * The text matches `confirmCancelCaseLabel`, but here the colour is read from
   * `colorScheme.error` during composition. It therefore tracks the active theme.
   */
  val cancelCaseLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel Case", color = MaterialTheme.colorScheme.error)
  }

  val notePlaceholder: @Composable () -> Unit = {
    Text("Add an internal note…")
  }

  val addNoteLabel: @Composable RowScope.() -> Unit = {
    Text("Add")
  }

  val tryInNotesLabel: @Composable () -> Unit = {
    Text("What did the doctor say? (optional)")
  }

  /**
   * Uses an em dash in the text, and the approved label does the same.
   */
  val tryInNeedsAdjustingLabel: @Composable RowScope.() -> Unit = {
    Text("Back — needs adjusting")
  }

  val tryInApprovedLabel: @Composable RowScope.() -> Unit = {
    Text("Back — approved")
  }

  val sendForTryInLabel: @Composable RowScope.() -> Unit = {
    Text("Send for try-in")
  }
}
