package com.newland.nlsprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

import androidx.compose.runtime.MutableState

/**
 * Turns USB permission results and USB, Bluetooth adapter and Bluetooth link broadcasts into
 * updates of shared Compose state. The permission branch runs a deferred USB action held in
 * pendingUsbAction and then clears it. Each disconnect branch first checks the selected mode and
 * printer.isConnected, then calls printer.markDisconnected before setting the connection flag and
 * both status texts. Which of these broadcasts actually arrive depends on the filter this receiver
 * is registered with.
 */
class PrinterBroadcastReceiver(
    private val printer: PrintTest,
    private val pendingUsbAction: MutableState<(() -> Unit)?>,
    private val status: MutableState<String>,
    private val selectedMode: MutableState<String>,
    private val isPrinterConnected: MutableState<Boolean>,
    private val printStatus: MutableState<String>,
    private val discoveredDevices: MutableState<List<String>>,
    private val selectedDevice: MutableState<String?>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any unlisted action matches no branch and does nothing.
        when (intent?.action) {
            "com.newland.nlsprint.USB_PERMISSION" -> {
                // A missing extra counts as denied.
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (granted) {
                    Log.i("MainActivity", "USB device permission granted by user")
                    // The stored action runs inside onReceive; if none was stored, nothing
                    // happens.
                    pendingUsbAction.value?.invoke()
                } else {
                    Log.w("MainActivity", "USB device permission denied by user")
                    status.value = "USB permission denied by user"
                }
                // Cleared after both outcomes, so a later grant cannot replay an old action.
                pendingUsbAction.value = null
            }

            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                // Only acts in USB mode while still connected, and only for the printer's own device,
                // so repeated broadcasts, other USB devices or detaches during Bluetooth use change
                // nothing.
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (selectedMode.value == "USB" && printer.isConnected && device != null &&
                    isSelectedUsbPrinter(printer, selectedDevice.value, device)
                ) {
                    Log.w("MainActivity", "USB device detached broadcast received")
                    printer.markDisconnected()
                    isPrinterConnected.value = false
                    printStatus.value = "Printer disconnected: USB cable was unplugged"
                    status.value = "Printer disconnected (USB detached)"
                    // Unlike the Bluetooth branches, this one also clears the device list and
                    // selection, so a new search is needed before reconnecting.
                    discoveredDevices.value = emptyList()
                    selectedDevice.value = null
                }
            }

            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra defaults to ERROR, which matches neither off state.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                // TURNING_OFF is included so the disconnect is reported as soon as shutdown
                // starts, not only once the adapter is fully off.
                if ((state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) &&
                    selectedMode.value == "Bluetooth" &&
                    printer.isConnected
                ) {
                    Log.w("MainActivity", "Bluetooth adapter turned off")
                    printer.markDisconnected()
                    isPrinterConnected.value = false
                    printStatus.value = "Printer disconnected: Bluetooth was disabled"
                    status.value = "Printer disconnected (Bluetooth disabled)"
                }
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                // Only the printer's own link counts, so another paired device (a headset) leaving
                // changes nothing.
                val address = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address
                // The match is a case-insensitive substring test of the link's address within the
                // selected device string, so an entry containing 00:11:22:aa:bb:cc matches a
                // broadcast for 00:11:22:AA:BB:CC. Device list and selection are kept.
                if (selectedMode.value == "Bluetooth" && printer.isConnected && address != null &&
                    selectedDevice.value?.contains(address, ignoreCase = true) == true
                ) {
                    Log.w("MainActivity", "Bluetooth ACL disconnected broadcast received")
                    printer.markDisconnected()
                    isPrinterConnected.value = false
                    printStatus.value = "Printer disconnected: Bluetooth connection dropped"
                    status.value = "Printer offline or disconnected (Bluetooth lost)"
                }
            }
        }
    }
}
