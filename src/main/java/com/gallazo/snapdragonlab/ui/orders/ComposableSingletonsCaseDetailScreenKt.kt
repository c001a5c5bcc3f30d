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

/**
 * Every lambda here captures nothing, so each is built once and the same instance is passed on
 * every recomposition. Compose can then treat the content as unchanged and skip it. Keep state and
 * parameters out of these bodies.
 */
internal object ComposableSingletonsCaseDetailScreenKt {
  val lambda1: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * LazyItemScope content, meant as an item in a lazy list. Vertical 16.dp pads both sides, so
   * each divider takes 32.dp plus its own thickness.
   */
  val lambda2: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp))
  }

  /**
   * Same divider as lambda2, but a separate instance. Editing one leaves the others unchanged.
   */
  val lambda3: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp))
  }

  val lambda4: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp))
  }

  val lambda5: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp))
  }

  /**
   * The tint is fixed white and does not follow the theme.
   */
  val lambda6: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
  }

  val lambda7: @Composable () -> Unit = {
    Text("Cancel this case?")
  }

  val lambda8: @Composable () -> Unit = {
    Text("This cannot be undone.")
  }

  /**
   * RowScope content, laid out inside a row-scoped slot such as a button's label.
   */
  val lambda9: @Composable RowScope.() -> Unit = {
    Text("Cancel Case")
  }

  val lambda10: @Composable RowScope.() -> Unit = {
    Text("Keep Case")
  }

  val lambda11: @Composable () -> Unit = {
    Text("Reject this impression?")
  }

  val lambda12: @Composable RowScope.() -> Unit = {
    Text("Reject Impression")
  }

  /**
   * One of several identical "Cancel" labels. Each is edited on its own.
   */
  val lambda13: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  val lambda14: @Composable () -> Unit = {
    Text("Pan ID")
  }

  val lambda15: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  val lambda16: @Composable () -> Unit = {
    Text("New client name")
  }

  val lambda17: @Composable RowScope.() -> Unit = {
    Text("Create")
  }

  val lambda18: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  val lambda19: @Composable RowScope.() -> Unit = {
    Text("+ Add a New Client")
  }

  val lambda20: @Composable () -> Unit = {
    Text("Accept Fitment Responsibility?")
  }

  val lambda21: @Composable () -> Unit = {
    Text("I acknowledge this impression was flagged as defective and accept responsibility for the fitment of the final restoration.")
  }

  val lambda22: @Composable RowScope.() -> Unit = {
    Text("I Accept")
  }

  val lambda23: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  val lambda24: @Composable () -> Unit = {
    Text("Send a new impression?")
  }

  val lambda25: @Composable () -> Unit = {
    Text("The case will move to Awaiting New Impression until the lab receives it.")
  }

  val lambda26: @Composable RowScope.() -> Unit = {
    Text("Send New Impression")
  }

  val lambda27: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * The error color sets this destructive action apart from neutral labels.
   */
  val lambda28: @Composable RowScope.() -> Unit = {
    Text("Cancel Case", color = MaterialTheme.colorScheme.error)
  }

  val lambda29: @Composable () -> Unit = {
    Text("Add an internal note…")
  }

  val lambda30: @Composable RowScope.() -> Unit = {
    Text("Add")
  }

  val lambda31: @Composable () -> Unit = {
    Text("What did the doctor say? (optional)")
  }

  val lambda32: @Composable RowScope.() -> Unit = {
    Text("Back — needs adjusting")
  }

  val lambda33: @Composable RowScope.() -> Unit = {
    Text("Back — approved")
  }

  val lambda34: @Composable RowScope.() -> Unit = {
    Text("Send for try-in")
  }
}
