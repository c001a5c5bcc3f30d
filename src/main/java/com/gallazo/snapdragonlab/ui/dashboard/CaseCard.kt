/*
 * Draws one dashboard case as a tappable card that stacks the order numbers, type and class,
 * patient, and practice, with caller-supplied content at the bottom. The caller decides the
 * striping through isOdd and all tap handling through onClick.
 */
package com.gallazo.snapdragonlab.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One case as a clickable card: order number (the original one in parentheses), case type and
 * class, patient reference and practice, then [content]. Odd rows get the variant surface colour so
 * consecutive cards alternate.
 */
@Composable
fun CaseCard(
    caseType: String,
    caseClass: String,
    orderNumber: String?,
    originalOrderNumber: String?,
    patientRef: String?,
    practiceName: String,
    isOdd: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The padding comes before clickable, so the 2 dp vertical gap around each card lies outside
    // the tap area.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (isOdd) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // With orderNumber "A-12" and originalOrderNumber "A-7" the line reads "A-12 (A-7)",
            // and with only the original it reads "(A-7)". With neither, the joined string is
            // empty and the title line is skipped.
            val number = listOfNotNull(orderNumber, originalOrderNumber?.let { "($it)" }).joinToString(" ")
            if (number.isNotEmpty()) Text(number, style = MaterialTheme.typography.titleSmall)
            Text("$caseType · $caseClass", style = MaterialTheme.typography.bodyMedium)
            // Both a null reference and an empty one hide the patient line.
            if (!patientRef.isNullOrEmpty()) Text("Patient: $patientRef", style = MaterialTheme.typography.bodySmall)
            Text(practiceName, style = MaterialTheme.typography.bodySmall)
            content()
        }
    }
}
