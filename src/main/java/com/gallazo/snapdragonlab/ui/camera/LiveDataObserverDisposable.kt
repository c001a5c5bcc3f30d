package com.gallazo.snapdragonlab.ui.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

import com.jiangdg.ausbc.utils.bus.EventBus

/**
 * A tiny DisposableEffectResult that removes the observer when the
 * composable leaves the composition.
 */
internal class LiveDataObserverDisposable(
    private val liveData: EventBus.BusLiveData<Any?>,
    private val observer: Observer<Any?>
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer would outlive the composable and keep receiving bus events.
        liveData.removeObserver(observer)
    }
}
