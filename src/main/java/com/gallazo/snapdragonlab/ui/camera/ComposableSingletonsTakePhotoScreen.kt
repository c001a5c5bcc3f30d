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
object ComposableSingletonsTakePhotoScreenKt {

    /**
     * The RowScope receiver matches a Material3 Button content slot. Each object val is built once
     * and reused on every recomposition.
     */
    internal val `lambda$2146072923`: @Composable RowScope.() -> Unit = {
        Text("Open Settings")
    }

    internal val `lambda$549632036`: @Composable RowScope.() -> Unit = {
        Text("Allow")
    }

    internal val `lambda$_1167030526`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$521372025`: @Composable RowScope.() -> Unit = {
        Text("Retake")
    }

    internal val `lambda$1420725367`: @Composable RowScope.() -> Unit = {
        Text("Use Photo")
    }

    internal val `lambda$_883763329`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Close, contentDescription = "Cancel", tint = Color.White)
    }

    internal val `lambda$1005045220`: @Composable RowScope.() -> Unit = {
        Text("Reset to defaults")
    }

    internal val `lambda$_936295829`: @Composable RowScope.() -> Unit = {
        Text("Grant USB Access")
    }

    /**
     * This has no RowScope receiver, so it can go where a plain composable is expected. Screen
     * readers announce "Take photo".
     */
    internal val `lambda$66095991`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.CameraAlt, contentDescription = "Take photo", tint = Color.White)
    }
}
