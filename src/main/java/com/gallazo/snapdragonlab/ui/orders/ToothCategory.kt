package com.gallazo.snapdragonlab.ui.orders

/**
 * Internal, so ToothChartView in this package can use it.
 */
internal enum class ToothCategory {
    INCISOR,
    CANINE,
    MOLAR,
}
