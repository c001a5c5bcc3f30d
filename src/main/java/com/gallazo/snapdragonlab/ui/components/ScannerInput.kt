package com.gallazo.snapdragonlab.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Keyboard-wedge scanners (USB NFC and barcode readers) type their value and end it with Enter.
 * That Enter (or keypad Enter) runs [onEnter] on key-down and is consumed, key-up included, so it
 * neither inserts a newline nor moves focus.
 */
fun Modifier.consumeScannerEnter(onEnter: () -> Unit): Modifier = onPreviewKeyEvent { event ->
    if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
        if (event.type == KeyEventType.KeyDown) onEnter()
        true
    } else {
        false
    }
}

/** Drops the trailing Enter or Tab (\r, \n, \t) that a scanner may leave in the typed text. */
fun String.stripScannerTerminator(): String = trimEnd('\r', '\n', '\t')
