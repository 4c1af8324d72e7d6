// Stand-in for the printer SDK (com.snbc.sdk), which no registry serves: USB printer presence.
package com.snbc.sdk

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** The application context that USBEnum and UsbInterfaceImpl are given; LabelPrinter opens USB printers with it. */
internal var usbContext: Context? = null

class UsbInterfaceImpl(context: Context?) {
    companion object {
        /** A device with an interface of the USB printer class. */
        fun isPrinterDevice(device: UsbDevice): Boolean =
            (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }
    }

    private val context = context?.also { usbContext = it }

    /** A USB printer is still attached. */
    fun isDeviceConnected(): Boolean =
        context?.getSystemService(UsbManager::class.java)?.deviceList?.values?.any { isPrinterDevice(it) } ?: false
}
