// Stand-in for the USB camera library (AUSBC), simulating a UVC camera: only what the app calls.
package com.jiangdg.ausbc.camera.bean

/** The preview size asked of the camera. */
class CameraRequest private constructor(val previewWidth: Int, val previewHeight: Int) {
    class Builder {
        private var previewWidth = 640
        private var previewHeight = 480

        fun setPreviewWidth(width: Int): Builder = apply { previewWidth = width }

        fun setPreviewHeight(height: Int): Builder = apply { previewHeight = height }

        fun create(): CameraRequest = CameraRequest(previewWidth, previewHeight)
    }
}
