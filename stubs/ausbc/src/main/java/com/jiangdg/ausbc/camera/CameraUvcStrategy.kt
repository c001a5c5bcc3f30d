// Stand-in for the USB camera library (AUSBC), simulating a UVC camera: only what the app calls.
package com.jiangdg.ausbc.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.jiangdg.ausbc.callback.IDeviceConnectCallBack
import com.jiangdg.ausbc.callback.IPreviewDataCallBack
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.camera.bean.CameraStatus
import com.jiangdg.ausbc.camera.bean.PreviewSize
import com.jiangdg.ausbc.utils.bus.EventBus
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A simulated UVC camera. register() reports the video-class devices that Android's UsbManager
 * lists; once a device is connected and a preview is requested, NV21 test frames of the requested
 * size go to every preview callback at about 12 frames a second.
 */
class CameraUvcStrategy(context: Context) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val previewCallbacks = CopyOnWriteArrayList<IPreviewDataCallBack>()
    private var connectCallback: IDeviceConnectCallBack? = null
    private val statusBus = EventBus.with<CameraStatus>("camera-status")

    private var device: UsbDevice? = null
    @Volatile private var mUVCCamera: UVCCamera? = null
    private var request: CameraRequest? = null
    private var frameThread: Thread? = null

    fun addPreviewDataCallBack(callBack: IPreviewDataCallBack) {
        previewCallbacks.add(callBack)
    }

    fun setDeviceConnectStatusListener(callBack: IDeviceConnectCallBack) {
        connectCallback = callBack
    }

    fun register() {
        val cameras = usbManager.deviceList.values.filter { isVideoDevice(it) }
        cameras.forEach { connectCallback?.onAttachDev(it) }
        cameras.firstOrNull()?.let { connect(it) }
    }

    fun unRegister() {
        stopFrames()
        device = null
        mUVCCamera = null
    }

    fun switchCamera(cameraId: String) {
        val next = usbManager.deviceList.values.firstOrNull { it.deviceId.toString() == cameraId && isVideoDevice(it) }
            ?: return
        stopFrames()
        connect(next)
    }

    /**
     * This stub always returns these three fixed sizes, while the library reads the sizes the
     * connected camera reports.
     */
    fun getAllPreviewSizes(): List<PreviewSize>? = SUPPORTED_SIZES

    /**
     * renderSurface is ignored, so frames reach only the preview callbacks. The library's camera
     * draws its preview into the given SurfaceTexture.
     */
    fun startPreview(request: CameraRequest, renderSurface: SurfaceTexture) {
        this.request = request
        stopFrames()
        if (mUVCCamera != null) startFrames(request)
    }

    fun stopPreview() {
        request = null
        stopFrames()
    }

    fun setBrightness(brightness: Int) = control("brightness", brightness)
    fun setContrast(contrast: Int) = control("contrast", contrast)
    fun setSaturation(saturation: Int) = control("saturation", saturation)
    fun setHue(hue: Int) = control("hue", hue)
    fun setSharpness(sharpness: Int) = control("sharpness", sharpness)
    fun setGamma(gamma: Int) = control("gamma", gamma)
    fun setGain(gain: Int) = control("gain", gain)
    fun setZoom(zoom: Int) = control("zoom", zoom)
    fun setAutoWhiteBalance(autoWhiteBalance: Boolean) = control("autoWhiteBalance", autoWhiteBalance)
    fun setAutoFocus(autoFocus: Boolean) = control("autoFocus", autoFocus)

    private fun control(name: String, value: Any) {
        mUVCCamera?.controls?.put(name, value)
    }

    // Opens the device when the app may use it (else reports the refused access), then starts a
    // preview that was requested before the device was ready.
    private fun connect(usbDevice: UsbDevice) {
        device = usbDevice
        // Without permission, this stub reports onCancelDev at once. The library asks the user for
        // USB access through its USBMonitor before connecting.
        if (!usbManager.hasPermission(usbDevice)) {
            mUVCCamera = null
            connectCallback?.onCancelDev(usbDevice)
            return
        }
        mUVCCamera = UVCCamera()
        connectCallback?.onConnectDev(usbDevice, USBMonitor.UsbControlBlock(usbDevice))
        request?.let { startFrames(it) }
    }

    private fun startFrames(request: CameraRequest) {
        val width = request.previewWidth
        val height = request.previewHeight
        if (SUPPORTED_SIZES.none { it.width == width && it.height == height }) {
            statusBus.postValue(CameraStatus(-2, "unsupported preview size ${width}x$height"))
            return
        }
        frameThread = Thread({
            var frameIndex = 0
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val frame = testPattern(width, height, frameIndex++)
                    for (callBack in previewCallbacks) {
                        callBack.onPreviewData(frame, width, height, IPreviewDataCallBack.DataFormat.NV21)
                        callBack.onPreviewData(frame, IPreviewDataCallBack.DataFormat.NV21)
                    }
                    Thread.sleep(FRAME_INTERVAL_MS)
                }
            } catch (_: InterruptedException) {
            }
        }, "uvc-preview").apply { isDaemon = true; start() }
        statusBus.postValue(CameraStatus(1))
    }

    private fun stopFrames() {
        val thread = frameThread ?: return
        frameThread = null
        thread.interrupt()
        thread.join()
        statusBus.postValue(CameraStatus(2))
    }

    private fun isVideoDevice(usbDevice: UsbDevice): Boolean =
        usbDevice.deviceClass == UsbConstants.USB_CLASS_VIDEO ||
            usbDevice.deviceClass == UsbConstants.USB_CLASS_MISC ||
            (0 until usbDevice.interfaceCount).any { usbDevice.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }

    private companion object {
        val SUPPORTED_SIZES = listOf(PreviewSize(640, 480), PreviewSize(1280, 720), PreviewSize(1920, 1080))
        const val FRAME_INTERVAL_MS = 80L

        // Moving grey diagonal bands over colour bars: a full-size luma plane, then interleaved
        // V/U samples at quarter resolution.
        fun testPattern(width: Int, height: Int, frameIndex: Int): ByteArray {
            val frame = ByteArray(width * height * 3 / 2)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    frame[y * width + x] = ((x + y + frameIndex * 8) and 0xFF).toByte()
                }
            }
            var i = width * height
            for (y in 0 until height / 2) {
                for (x in 0 until width / 2) {
                    val bar = x * 8 / (width / 2)
                    frame[i++] = (if (bar and 1 != 0) 200 else 60).toByte()
                    frame[i++] = (if (bar and 2 != 0) 200 else 60).toByte()
                }
            }
            return frame
        }
    }
}
