package com.gallazo.snapdragonlab.ui.camera

import androidx.compose.runtime.MutableState

import com.jiangdg.ausbc.callback.IPreviewDataCallBack

/**
 * Fired on every incoming preview frame. This lets us:
 *  1. Keep the newest frame for capture, straight from the camera's output.
 *  2. Flip a state flag the first time a frame arrives, confirming that
 *     streaming has actually started, not just that the camera was opened.
 */
internal class PreviewFrameCallback(
    private val latestFrame: Array<ByteArray?>,
    private val hasFrameState: MutableState<Boolean>
) : IPreviewDataCallBack {
    override fun onPreviewData(data: ByteArray?, format: IPreviewDataCallBack.DataFormat) {
        // Null frames change nothing: the last stored frame and the flag keep their values.
        if (data != null) {
            // Only the reference is stored, with no copy; the one-slot array lets this callback
            // overwrite the frame shared with its owner.
            latestFrame[0] = data
            // Checking first avoids a state write on every frame after the first.
            if (!hasFrameState.value) {
                hasFrameState.value = true
            }
        }
    }
}
