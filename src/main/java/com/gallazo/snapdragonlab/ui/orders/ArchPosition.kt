/*
 * Holds an x, y point and a rotation angle in degrees.
 */
package com.gallazo.snapdragonlab.ui.orders

data class ArchPosition(
    val x: Float,
    val y: Float,
    val rotationDegrees: Float,
)
