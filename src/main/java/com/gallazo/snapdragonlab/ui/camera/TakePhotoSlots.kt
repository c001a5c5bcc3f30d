/*
 * Holds fixed English labels for photo and permission buttons, plus white close and shutter icons,
 * each as a composable lambda kept in a val. Labels have a RowScope receiver for button content
 * slots, while icons have none. Being internal, they are visible only inside this module.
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

/** Shared button labels and icons used by the photo screen. */
object TakePhotoSlots {

    /**
     * Like every label here, the text is hard-coded rather than read from string resources, so it
     * is not localized.
     */
    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Open Settings")
    }

    internal val allowLabel: @Composable RowScope.() -> Unit = {
        Text("Allow")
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
     * The accessibility description names the action, Cancel, not the X glyph shown.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Close, contentDescription = "Cancel", tint = Color.White)
    }

    internal val resetToDefaultsLabel: @Composable RowScope.() -> Unit = {
        Text("Reset to defaults")
    }

    internal val grantUsbAccessLabel: @Composable RowScope.() -> Unit = {
        Text("Grant USB Access")
    }

    /**
     * The tint is fixed white and ignores the theme's content color.
     */
    internal val takePhotoIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.CameraAlt, contentDescription = "Take photo", tint = Color.White)
    }
}
