// Stand-in for the printer SDK (com.snbc.sdk), which no registry serves: USB printer enumeration.
package com.snbc.sdk

import android.content.Context
import android.hardware.usb.UsbManager

class USBEnum(context: Context?) {
    private val context = context?.also { usbContext = it }

    /** Fills [names] with the attached USB printers' product names (else device names); returns the count. */
    fun USBClassDevice(names: Array<String>): Int {
        val usbManager = context?.getSystemService(UsbManager::class.java) ?: return 0
        val printers = usbManager.deviceList.values.filter { UsbInterfaceImpl.isPrinterDevice(it) }.map {
            it.productName?.takeIf { name -> name.isNotBlank() }
                ?: it.deviceName?.takeIf { name -> name.isNotBlank() }
                ?: "USB Printer (${it.vendorId}:${it.productId})"
        }
        val count = minOf(printers.size, names.size)
        for (i in 0 until count) names[i] = printers[i]
        return count
    }
}
