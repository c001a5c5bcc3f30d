/*
 * Supplies fixed English button labels and white icons as composable lambdas stored in vals, so
 * callers reuse one instance rather than writing slot content inline. Labels take a RowScope
 * receiver and icons take none.
 */
package com.gallazo.snapdragonlab.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared button labels and icons used by the CameraX photo screen. */
object CameraXTakePhotoSlots {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons such as Button, so these
     * labels can be passed there directly.
     */
    internal val allowCameraLabel: @Composable RowScope.() -> Unit = {
        Text("Allow Camera")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val retakeLabel: @Composable RowScope.() -> Unit = {
        Text("Retake")
    }

    internal val usePhotoLabel: @Composable RowScope.() -> Unit = {
        Text("Use Photo")
    }

    /**
     * Screen readers announce the action, Cancel, rather than the icon's shape, and the white tint
     * stays fixed whatever the theme.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Close, contentDescription = "Cancel", tint = Color.White)
    }

    internal val takePhotoIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.CameraAlt, contentDescription = "Take photo", tint = Color.White)
    }
}
