// Stand-in for the USB camera library (AUSBC), simulating a UVC camera: only what the app calls.
package com.jiangdg.ausbc.camera.bean

/** A preview size the simulated camera supports. */
data class PreviewSize(val width: Int, val height: Int)
