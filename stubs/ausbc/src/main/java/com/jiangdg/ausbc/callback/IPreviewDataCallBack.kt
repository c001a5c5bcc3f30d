// Stand-in for the USB camera library (AUSBC), simulating a UVC camera: only what the app calls.
package com.jiangdg.ausbc.callback

/**
 * Receives each preview frame. The app overrides either form, so both have empty default bodies
 * and the simulated camera calls both for every frame.
 */
interface IPreviewDataCallBack {
    fun onPreviewData(data: ByteArray?, width: Int, height: Int, format: DataFormat) {}

    fun onPreviewData(data: ByteArray?, format: DataFormat) {}

    enum class DataFormat { NV21, RGBA }
}
