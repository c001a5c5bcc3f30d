// Stand-in for the USB camera library (libuvc), simulating a UVC camera: only what the app calls.
package com.serenegiant.usb

import android.hardware.usb.UsbDevice

class USBMonitor {
    /** The opened USB device handed to onConnectDev. */
    class UsbControlBlock(val device: UsbDevice)
}
