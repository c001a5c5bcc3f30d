package com.gallazo.snapdragonlab.ui.orders

/**
 * Private, so only code in this file can use it.
 */
private enum class ToothCategory {
    INCISOR,
    CANINE,
    MOLAR,
}
