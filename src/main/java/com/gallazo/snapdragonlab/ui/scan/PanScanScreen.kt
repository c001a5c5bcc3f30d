package com.gallazo.snapdragonlab.ui.scan

import android.app.Activity
import android.nfc.NfcAdapter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.data.model.CaseOrder
import com.gallazo.snapdragonlab.ui.components.consumeScannerEnter
import com.gallazo.snapdragonlab.ui.theme.BrandTeal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The Scan tab: looks up the case(s) linked to a pan by the hardware UID of the
 * pan's NFC chip.
 *
 *  - With **built-in NFC** (`getDefaultAdapter` non-null) the UID is read
 *    straight off the chip in reader mode.
 *  - Without it, the UID comes from a USB NFC reader typing into the text
 *    field, or is typed in by hand.
 */
@Composable
fun PanScanScreen(onOpenCase: (orderId: String) -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Null without built-in NFC — then the scan button is hidden and only the
    // text field remains.
    val nfcAdapter: NfcAdapter? = remember { NfcAdapter.getDefaultAdapter(context) }
    val scope = rememberCoroutineScope()

    // Holds only text not yet submitted; each lookup from the field clears it.
    var tagUID by remember { mutableStateOf("") }                     // text field contents
    var isScanning by remember { mutableStateOf(false) }
    var isLooking by remember { mutableStateOf(false) }
    var lookupError by remember { mutableStateOf<String?>(null) }
    var unknownUID by remember { mutableStateOf<String?>(null) }
    var matches by remember { mutableStateOf<List<CaseOrder>>(emptyList()) }

    // Look up a chip's pan UID against the cases. One hit → open that case;
    // several → list them to pick; none → tell the user it isn't linked yet.
    fun lookup(uid: String) {
        // Blank or whitespace-only input returns without touching state, so earlier results stay
        // on screen.
        val clean = uid.trim()
        if (clean.isEmpty()) return
        scope.launch {
            // All previous outcomes are cleared first, so at most one of error, unknown-pan card
            // or match list shows per lookup.
            isLooking = true; lookupError = null; unknownUID = null; matches = emptyList()
            try {
                val found = SessionRepository.casesRepository.loadCasesByPanId(clean)
                when {
                    // The trimmed UID is kept so the card shows the exact value to link.
                    found.isEmpty() -> unknownUID = clean
                    // A single hit navigates straight away and leaves the match list empty.
                    found.size == 1 -> onOpenCase(found.first().id)
                    else -> matches = found
                }
            } catch (e: Exception) {
                lookupError = "Lookup failed: ${e.message}"
            } finally {
                isLooking = false
            }
        }
    }

    // NFC pan-chip pipeline (phone + NFC only): reader mode hands us the chip's
    // hardware UID directly on a tap, as colon-separated hex bytes. Scanning
    // turns itself off after one read. Torn down on leave/disable so the
    // adapter's reader mode isn't left running on our activity.
    DisposableEffect(isScanning) {
        // Reader mode needs an Activity, so nothing is armed when the context isn't one.
        if (isScanning && activity != null && nfcAdapter != null) {
            // NFC-A only, and the NDEF check is skipped so the tag arrives without its content
            // being read. The UID bytes are masked with 0xFF so a negative byte prints as two hex
            // digits: bytes 0x04, 0xA1 become "04:A1".
            nfcAdapter.enableReaderMode(
                activity,
                { tag ->
                    val uid = tag.id.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
                    // Reader mode delivers tags off the main thread, so the state writes and the
                    // lookup are posted to the main dispatcher. Setting isScanning to false
                    // changes the effect key, and the dispose that follows turns reader mode off,
                    // so each arm gives at most one read.
                    scope.launch(Dispatchers.Main) {
                        isScanning = false
                        lookup(uid)
                    }
                },
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null,
            )
        }
        // This runs both when isScanning changes and when the screen leaves composition, so it
        // also runs when reader mode was never enabled.
        onDispose {
            if (activity != null) nfcAdapter?.disableReaderMode(activity)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Filled.Wifi,
            contentDescription = null,
            tint = BrandTeal,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        Text(text = "Scan a Pan", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.padding(4.dp))
        Text(
            text = if (nfcAdapter != null)
                "Hold your phone near a pan's NFC tag to pull up its case."
            else
                "Scan a pan's NFC tag with the USB reader — its case opens automatically. You can also type a Pan ID below.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.padding(12.dp))

        // A USB NFC reader (keyboard wedge) types the chip's UID followed by
        // Enter; consumeScannerEnter turns that Enter into a lookup.
        val onScanOrEnter = { lookup(tagUID.also { tagUID = "" }) }
        // A newline in the typed text counts as the reader's Enter. Anything after the first
        // newline is dropped: "04:A1\n" looks up "04:A1" and empties the field.
        OutlinedTextField(
            value = tagUID,
            onValueChange = { typed ->
                // The reader's Enter may land in the text itself; cut at the
                // newline and look up what came before it.
                val newline = typed.indexOfFirst { it == '\n' || it == '\r' }
                if (newline >= 0) {
                    tagUID = ""
                    lookup(typed.substring(0, newline))
                } else {
                    tagUID = typed
                }
            },
            label = { Text("Pan ID") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(onSearch = { onScanOrEnter() }),
            modifier = Modifier
                .fillMaxWidth()
                .consumeScannerEnter(onScanOrEnter),
        )
        Spacer(Modifier.padding(12.dp))
        if (isLooking) CircularProgressIndicator()

        lookupError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

        unknownUID?.let { uid ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("No active case has this pan linked yet.", style = MaterialTheme.typography.bodySmall)
                    Text(uid, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Type this into a case's Pan ID field to link it.",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // Several cases share this pan: list them so the user can pick one.
        if (matches.isNotEmpty()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column {
                    matches.forEachIndexed { i, order ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpenCase(order.id) }
                                .padding(16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column {
                                // Without an order number the case type is shown twice, as title
                                // and subtitle.
                                Text(order.orderNumber ?: order.caseType, style = MaterialTheme.typography.bodyLarge)
                                Text(order.caseType, style = MaterialTheme.typography.bodySmall)
                            }
                            Icon(Icons.Filled.ChevronRight, contentDescription = null)
                        }
                        // Dividers go only between rows, never after the last.
                        if (i < matches.lastIndex) HorizontalDivider()
                    }
                }
            }
        }

        if (nfcAdapter != null) {
            // Arms reader mode for a single tag read.
            Spacer(Modifier.padding(16.dp))
            // Clearing old results on arm keeps a stale answer from showing while waiting for a
            // tap. The button stays disabled until a tag is read.
            Button(
                onClick = {
                    lookupError = null; unknownUID = null; matches = emptyList()
                    isScanning = true
                },
                enabled = !isScanning,
                colors = ButtonDefaults.buttonColors(containerColor = BrandTeal),
                shape = RoundedCornerShape(100),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (isScanning) "Waiting for tag…" else "Tap to Scan") }
        }
    }
}
