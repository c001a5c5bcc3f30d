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
object `ComposableSingletons$CameraXTakePhotoScreenKt` {

    internal val `lambda$205936308`: @Composable RowScope.() -> Unit = {
        Text("Allow Camera")
    }

    internal val `lambda$_1561732938`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1322104557`: @Composable RowScope.() -> Unit = {
        Text("Retake")
    }

    internal val `lambda$_754799253`: @Composable RowScope.() -> Unit = {
        Text("Use Photo")
    }

    /**
     * Unlike the text labels, this has no RowScope receiver, so it suits a plain composable slot
     * such as an icon button. Screen readers announce "Cancel".
     */
    internal val `lambda$_240973197`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Close, contentDescription = "Cancel", tint = Color.White)
    }

    /**
     * The white tint is fixed and does not follow the theme.
     */
    internal val `lambda$_475242838`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.CameraAlt, contentDescription = "Take photo", tint = Color.White)
    }
}
