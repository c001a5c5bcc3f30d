/*
 * Turns the USB library's attach, detach, connect, disconnect and cancel events into shared
 * Compose state, an event log and a status message. Attach records the device id and loads a
 * preview size saved for that vendor and product id. Detach and a real disconnect clear the
 * camera-open flag, the frame slot at index 0 and the first-frame flag. A disconnect is ignored
 * while the restarting-for-size flag is set.
 */
package com.gallazo.snapdragonlab.ui.camera

import android.content.SharedPreferences
import android.hardware.usb.UsbDevice

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.jiangdg.ausbc.callback.IDeviceConnectCallBack
import com.serenegiant.usb.USBMonitor

/**
 * Device connect/disconnect/permission callbacks from the library.
 */
internal class UsbConnectionCallback(
    private val prefs: SharedPreferences,
    private val attachedDeviceIdState: MutableState<String?>,
    private val needsUsbAccessState: MutableState<Boolean>,
    private val eventLog: SnapshotStateList<String>,
    private val statusMessageState: MutableState<String>,
    private val sizePrefKeyState: MutableState<String?>,
    private val previewWidthState: MutableState<Int>,
    private val previewHeightState: MutableState<Int>,
    private val hasNegotiatedSizeState: MutableState<Boolean>,
    private val latestFrame: Array<ByteArray?>,
    private val isCameraOpenState: MutableState<Boolean>,
    private val hasFrameState: MutableState<Boolean>,
    private val restartingForSizeState: MutableState<Boolean>
) : IDeviceConnectCallBack {
    override fun onAttachDev(device: UsbDevice?) {
        // A null device stores null here, which later makes onDisConnectDec treat the camera as
        // absent rather than as refused.
        attachedDeviceIdState.value = device?.deviceId?.toString()
        needsUsbAccessState.value = false
        eventLog.logEvent("attached: ${device?.productName ?: device?.deviceName ?: "?"} (${device?.vendorId}/${device?.productId})")
        statusMessageState.value = "USB camera found, waiting for access…"

        // Apply the resolution remembered for this camera model. Keyed per
        // vendorId/productId, so each camera model gets its own saved size.
        if (device != null) {
            val key = "size_${device.vendorId}_${device.productId}"
            sizePrefKeyState.value = key
            // The stored value must be "WxH", for example "1280x720", which splits into w=1280 and
            // h=720. A value with no "x" or with extra "x" fails the size check, and non-numeric
            // parts become null, so either way it is ignored.
            prefs.getString(key, null)?.split("x")?.takeIf { it.size == 2 }?.let { parts ->
                val w = parts[0].toIntOrNull()
                val h = parts[1].toIntOrNull()
                // Only a saved size that differs from the current preview size is applied, so a
                // match logs nothing and leaves the negotiated flag untouched.
                if (w != null && h != null && (w != previewWidthState.value || h != previewHeightState.value)) {
                    eventLog.logEvent("using remembered size ${w}x${h}")
                    hasNegotiatedSizeState.value = true
                    previewWidthState.value = w
                    previewHeightState.value = h
                }
            }
        }
    }

    override fun onDetachDec(device: UsbDevice?) {
        // Reset the camera state after physical removal.
        isCameraOpenState.value = false
        latestFrame[0] = null
        hasFrameState.value = false
        attachedDeviceIdState.value = null
        needsUsbAccessState.value = false
        eventLog.logEvent("detached (unplugged)")
        statusMessageState.value = "Waiting for USB camera…"
    }

    /**
     * Does not set the camera-open flag; it only clears the access prompt and updates the text.
     */
    override fun onConnectDev(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
        needsUsbAccessState.value = false
        eventLog.logEvent("access granted, opening…")
        statusMessageState.value = "Opening camera…"
    }

    /**
     * During a resize restart the flags and frame are left untouched, so they survive the restart.
     */
    override fun onDisConnectDec(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
        // a disconnect while restarting for a resolution change is expected -- ignore it
        if (restartingForSizeState.value) {
            eventLog.logEvent("(ignored stale disconnect during resize)")
            return
        }
        isCameraOpenState.value = false
        latestFrame[0] = null
        hasFrameState.value = false
        eventLog.logEvent("disconnected / access not granted")
        // A device that is still attached means access was refused, so the UI is told to request
        // it again.
        if (attachedDeviceIdState.value != null) {
            needsUsbAccessState.value = true
            statusMessageState.value = "Android didn't grant access to the USB camera."
        } else {
            statusMessageState.value = "Waiting for USB camera…"
        }
    }

    /**
     * Only flags that access is needed; the status message keeps its previous text.
     */
    override fun onCancelDev(device: UsbDevice?) {
        eventLog.logEvent("permission cancelled")
        needsUsbAccessState.value = true
    }
}
