/*
 * Turns a hardware scanner's typed output into a delivery confirmation. The scanner types into a
 * hidden text field, and its Enter key calls handleScan. That trims the text to a case identifier
 * and loads the case in a coroutine. A loaded case appears as a card, and its button calls
 * confirmDelivered, which marks the case delivered and returns focus to the hidden field. The
 * remembered state variables are written by those coroutines and read by the layout, and
 * latestScan keeps a slow, older lookup from overwriting the result of a newer scan.
 */
package com.gallazo.snapdragonlab.ui.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.data.model.formattedDueDate
import com.gallazo.snapdragonlab.ui.theme.BrandTeal
import io.github.jan.supabase.exceptions.RestException

import kotlinx.coroutines.launch

@Composable
fun DeliveryScanScreen() {
    // Coroutines launched from here belong to this composition, so a lookup or status update still
    // running is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val captureFieldState = rememberTextFieldState()

    // isLooking drives the status text and spinner, and isMarking drives the spinner and disables
    // the Mark Delivered button.
    var isLooking by remember { mutableStateOf(false) }
    var isMarking by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var foundCase by remember { mutableStateOf<CaseOrder?>(null) }
    // The identifier of the newest scan; an older lookup that ends after it changes nothing.
    var latestScan by remember { mutableStateOf<String?>(null) }
    var deliveredMessage by remember { mutableStateOf<String?>(null) }

    // Keep only the last path segment so a full URL, "/abc123", and "abc123" all map to the same key.
    fun extractCaseIdentifier(scanned: String): String {
        val trimmed = scanned.trim()
        val lastSlash = trimmed.lastIndexOf('/')
        // A trailing slash keeps the whole trimmed string, so "abc123/" stays "abc123/", and text
        // with no slash (lastIndexOf gives -1) is used as is.
        return if (lastSlash >= 0 && lastSlash != trimmed.length - 1) {
            trimmed.substring(lastSlash + 1)
        } else {
            trimmed
        }
    }

    // Clearing the field and taking focus back lets the next scan's keystrokes land in an empty
    // hidden field.
    fun resetForNextScan() {
        captureFieldState.setTextAndPlaceCursorAtEnd("")
        focusRequester.requestFocus()
    }

    fun handleScan(value: String) {
        // Blank input, such as a bare Enter, returns before touching any state, so the previous
        // message or case card stays on screen.
        if (value.isBlank()) return
        // Old messages and the old case card are cleared before the new lookup, so nothing from
        // the previous scan shows beside the new one.
        errorMessage = null
        deliveredMessage = null
        foundCase = null
        val identifier = extractCaseIdentifier(value)
        // This is set before the coroutine starts, so each earlier lookup still in flight sees a
        // different identifier from this point on.
        latestScan = identifier
        // Clear the capture buffer at submit so the next scan lands in a clean field.
        captureFieldState.setTextAndPlaceCursorAtEnd("")
        scope.launch {
            // Only the coroutine whose identifier is still latest clears this flag. If scan A is
            // followed by scan B and A finishes first, A leaves the flag set and B's finally
            // clears it.
            isLooking = true
            try {
                val case = SessionRepository.casesRepository.loadCaseById(identifier)
                if (latestScan == identifier) foundCase = case
            } catch (error: Exception) {
                // Only a missing case, or an id the database can't read, means there is no such case.
                val noSuchCase = error is NoSuchElementException || (error is RestException && error.statusCode == 400)
                if (latestScan == identifier) errorMessage = if (noSuchCase) {
                    "No case found for \"$identifier\" (it may be archived or deleted)."
                } else {
                    "Couldn't look up the case - check connection and try again."
                }
            } finally {
                if (latestScan == identifier) isLooking = false
            }
        }
    }

    // The case is read when the button is clicked, and with no case shown the call does nothing.
    fun confirmDelivered() {
        val case = foundCase ?: return
        scope.launch {
            isMarking = true
            try {
                SessionRepository.casesRepository.markDelivered(case.id, null)
                // An order number is preferred in the confirmation, and the case id is used when
                // it is null.
                deliveredMessage = "Case #${case.orderNumber ?: case.id} marked Delivered."
                // Clearing the case hides its card, so the same case cannot be marked twice from
                // this screen.
                foundCase = null
            } catch (error: Exception) {
                // On failure foundCase is left set, so the card and button stay visible for a
                // retry.
                errorMessage = "Couldn't update status - check connection and try again."
            } finally {
                // The finally block runs after both success and failure, so the spinner always
                // stops and the hidden field always gets focus back.
                isMarking = false
                resetForNextScan()
            }
        }
    }

    // Focus the invisible field so the scanner's keystrokes land here.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.Top),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.LocalShipping, contentDescription = null, tint = BrandTeal)
        Text("Deliver a Case", style = MaterialTheme.typography.titleLarge)
        Text(
            "Scan a case's QR code to mark it delivered.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // The physical scanner "types" the QR contents then presses Enter; that Enter submits here.
        val onScanSubmit: KeyboardActionHandler = remember(scope, captureFieldState) {
            KeyboardActionHandler {
                handleScan(captureFieldState.text.toString())
            }
        }

        // A 1 dp field at alpha 0 stays invisible while still focused for the scanner.
        // onKeyboardAction handles the scanner's trailing Enter (done IME).
        BasicTextField(
            state = captureFieldState,
            modifier = Modifier
                .size(1.dp)
                .alpha(0f)
                .focusRequester(focusRequester),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done, showKeyboardOnFocus = false),
            onKeyboardAction = onScanSubmit,
            lineLimits = TextFieldLineLimits.SingleLine,
        )

        // Status line showing whether a scan is being looked up.
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            // The status text follows only isLooking. Marking shows the spinner but leaves the
            // text at "Ready".
            Text(
                if (isLooking) "Looking up scan…" else "Ready — scan a case's QR code.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // One spinner covers both the lookup and the status update.
        if (isLooking || isMarking) CircularProgressIndicator()

        errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        deliveredMessage?.let {
            Text(it, color = BrandTeal, style = MaterialTheme.typography.bodyMedium)
        }

        // The card shows only after a lookup for the latest scan succeeded and before the case is
        // marked delivered.
        foundCase?.let { case ->
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A null order number is shown as "-".
                    Text("Case #${case.orderNumber ?: "-"} — ${case.caseType}", style = MaterialTheme.typography.titleSmall)
                    case.practiceName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    case.patientRef?.let { Text("Patient: $it", style = MaterialTheme.typography.bodySmall) }
                    Text("Current status: ${case.status}", style = MaterialTheme.typography.bodySmall)
                    // The due line is left out when formattedDueDate returns null.
                    formattedDueDate(case.dueDate)?.let { Text("Due: $it", style = MaterialTheme.typography.bodySmall) }
                    Button(
                        onClick = { confirmDelivered() },
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        enabled = !isMarking,
                        shape = RoundedCornerShape(100),
                        colors = ButtonDefaults.buttonColors(containerColor = BrandTeal),
                    ) {
                        Text("Mark Delivered")
                    }
                }
            }
        }
    }
}
