// Stand-in for the USB camera library (AUSBC), simulating a UVC camera: only what the app calls.
package com.jiangdg.ausbc.callback

import android.hardware.usb.UsbDevice
import com.serenegiant.usb.USBMonitor

/** USB camera events: attached, detached, connected (access granted), disconnected, access refused. */
interface IDeviceConnectCallBack {
    fun onAttachDev(device: UsbDevice?)

    fun onDetachDec(device: UsbDevice?)

    fun onConnectDev(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?)

    fun onDisConnectDec(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?)

    fun onCancelDev(device: UsbDevice?)
}
