package com.gallazo.snapdragonlab.ui.camera

import android.graphics.SurfaceTexture
import android.view.TextureView

import androidx.compose.runtime.MutableState

/**
 * Callbacks fired by TextureView. onSurfaceTextureAvailable is where we hand
 * the camera a surface to render into.
 */
internal class PreviewSurfaceListener(
    private val surfaceTextureState: MutableState<SurfaceTexture?>
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Publishing the surface through Compose state lets code that observes it wait until a
        // surface actually exists before using it.
        surfaceTextureState.value = surface
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // no-op
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true  // let the TextureView release the surface
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // no-op, called on every frame
    }
}
