/*
 * Pairs a picked file's name with its raw content bytes.
 */
package com.gallazo.snapdragonlab.ui.orders

data class PickedFile(val name: String, val bytes: ByteArray)
