package com.gallazo.snapdragonlab.ui.camera

import androidx.compose.runtime.DisposableEffectResult

import com.jiangdg.ausbc.camera.CameraUvcStrategy

/**
 * A DisposableEffectResult that stops preview and unregisters the camera
 * strategy when the composable leaves the composition.
 */
internal class UvcStrategyDisposable(
    private val strategy: CameraUvcStrategy
) : DisposableEffectResult {
    override fun dispose() {
        // Preview stops before the strategy is unregistered, so the stream shuts down while the
        // strategy is still registered.
        strategy.stopPreview()
        strategy.unRegister()
    }
}
