package com.gallazo.snapdragonlab.ui.camera

import com.jiangdg.ausbc.camera.CameraUvcStrategy

/**
 * A single UVC control this screen knows about: its key, a human-readable
 * label, and how to push a new value to it on a live camera instance.
 */
internal data class UvcControl(val key: String, val label: String, val apply: (CameraUvcStrategy, Int) -> Unit)
