package com.gallazo.snapdragonlab.ui.camera

import androidx.compose.runtime.snapshots.SnapshotStateList

// Keeps only the last 12 log lines.
internal fun SnapshotStateList<String>.logEvent(message: String) {
    add(message)
    if (size > 12) removeAt(0)
}
