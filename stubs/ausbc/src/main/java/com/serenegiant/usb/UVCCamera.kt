// Stand-in for the USB camera library (libuvc), simulating a UVC camera: only what the app calls.
package com.serenegiant.usb

/** The opened camera. It keeps the control values it is given, by name ("brightness", "focus", ...). */
class UVCCamera {
    val controls: MutableMap<String, Any> = java.util.concurrent.ConcurrentHashMap()

    fun setFocus(focus: Int) {
        controls["focus"] = focus
    }
}
