// Stand-in for the USB camera library (AUSBC), simulating a UVC camera: only what the app calls.
package com.jiangdg.ausbc.camera.bean

/** Posted on the "camera-status" bus: -2 preview size rejected, -1 error, 1 preview started, 2 stopped. */
data class CameraStatus(val code: Int, val message: String? = null)
