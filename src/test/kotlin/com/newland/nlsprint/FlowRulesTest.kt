/*
 * Calls the app's helpers directly with runBlocking, using the same MutableState fields
 * NlsPrintApp builds, to check rules the UI tests cannot easily reach. The fields start as a live
 * network session on the print screen, with two listed devices and "chosen" selected. Each test
 * then checks what the helpers leave in those states. Test printers are opened before connecting
 * and closed to make a link die.
 */
package com.newland.nlsprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The rules and error paths of the parts the app joins: connect, print, search, disconnect, reconnect, broadcasts. */
@RunWith(AndroidJUnit4::class)
class FlowRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val printer = PrintTest(context)
    private val status = mutableStateOf("")
    private val selectedMode = mutableStateOf("Network")
    private val selectedLanguage = mutableStateOf("CPCL")
    private val networkIpAddress = mutableStateOf("")
    /**
     * Two entries let a failure be seen to remove only the failed device.
     */
    private val discoveredDevices = mutableStateOf(listOf("other", "chosen"))
    private val selectedDevice = mutableStateOf<String?>("chosen")
    private val detectedPrinterName = mutableStateOf<String?>("Network: 127.0.0.1")
    private val detectedLanguageInfo = mutableStateOf<String?>(null)
    /**
     * Starts connected, so the tests can show what failed calls reset.
     */
    private val isPrinterConnected = mutableStateOf(true)
    private val printStatus = mutableStateOf("")
    private val isPrinting = mutableStateOf(false)
    private val currentScreen = mutableStateOf(AppScreen.PRINT_SAMPLES)

    /**
     * Runs the full connect on the test thread, so every state is final when it returns.
     */
    private fun connect(deviceInfo: String, portType: Int) = runBlocking {
        performConnect(
            deviceInfo, printer, status, portType, selectedLanguage, selectedMode, detectedPrinterName, isPrinterConnected,
            discoveredDevices, selectedDevice, detectedLanguageInfo, printStatus, currentScreen
        )
    }

    private fun print(sample: PrintSampleItem) =
        runBlocking { printSample(sample, printer, isPrinting, printStatus, isPrinterConnected) }

    private fun search(portType: Int) = runBlocking {
        SearchDevices(status, printer, portType, discoveredDevices, selectedMode, selectedDevice, selectedLanguage, networkIpAddress).search()
    }

    @Test
    fun performConnectFailuresKeepOrDropTheSelectedDevice() {
        val usbManager = context.getSystemService(UsbManager::class.java)!!
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinterDevice("NLS-LP410"), false)
        // A USB printer without permission fails by name and keeps the selection, since the device
        // is still there.
        connect("NLS-LP410", 3)
        assertEquals("Connection failed: Permission denied for NLS-LP410", status.value)
        assertEquals("chosen", selectedDevice.value)

        // No USB device has this name; the tests expect an offline status with the SDK code, and
        // the device removed from the list and selection.
        connect("chosen", 3)
        assertEquals("Connection failed: printer is offline (SDK code: -3, lastError: -3)", status.value)
        assertEquals(listOf("other"), discoveredDevices.value)
        assertNull(selectedDevice.value)

        // A network entry in its host|ip:port form, which connect normalizes to 127.0.0.1.
        discoveredDevices.value = listOf("localhost|127.0.0.1:9100")
        selectedDevice.value = "localhost|127.0.0.1:9100"
        connect("127.0.0.1", 4)
        assertEquals("Connection failed: printer offline or unreachable", status.value)
        assertEquals(emptyList<String>(), discoveredDevices.value)
        // Failed connects never change the screen; only success does.
        assertEquals(AppScreen.PRINT_SAMPLES, currentScreen.value)
    }

    @Test
    fun performConnectReportsLinkLostDuringDetection() {
        // A silent printer that goes off at the first probe: detection falls back on ESC/POS, whose rebind fails.
        lateinit var standIn: TcpPrinter
        // lateinit lets the handler close its own printer on the first probe and return no reply.
        standIn = TcpPrinter { standIn.close(); null }
        connect("127.0.0.1", 4)
        assertEquals("Connection lost during language detection for 127.0.0.1. Please reconnect.", status.value)
        // A link lost during detection also clears the connected flag and the selection.
        assertFalse(isPrinterConnected.value)
        assertNull(selectedDevice.value)
    }

    @Test
    fun performConnectKeepsChosenLanguageWhenDetectionRunsOutOfTime() {
        // The mode must match the Bluetooth port type for the connect to go through the Bluetooth
        // path.
        selectedMode.value = "Bluetooth"
        val device = bondDevices("NLS-LP410" to "00:11:22:33:44:55").first()
        // The printer reads nothing: once the socket's 1 KB pipe is full every probe blocks.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).outputStream.write(ByteArray(1024))
        // The device string is name|MAC, the form search lists for Bluetooth.
        connect("NLS-LP410|00:11:22:33:44:55", 7)
        assertEquals("Undetermined (Default: CPCL)", detectedLanguageInfo.value)
        // When detection yields nothing in time, the user's language stays and is shown as the
        // default.
        assertEquals("CPCL", selectedLanguage.value)
        assertEquals(AppScreen.PRINT_SAMPLES, currentScreen.value)
    }

    @Test
    fun detectWithTimeoutAnswersUnknownWhenTheLimitRunsOut() {
        // A printer that never answers makes each probe wait.
        TcpPrinter { null }.use {
            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            // With a 300 ms limit the answer is UNKNOWN rather than a guess.
            assertEquals(PrinterLanguage.UNKNOWN, runBlocking { PrinterLanguage.detectWithTimeout(printer, 300) })
            // Given the whole time, the silent printer is taken for ESC/POS.
            assertEquals(PrinterLanguage.ESCPOS, runBlocking { PrinterLanguage.detectWithTimeout(printer) })
        }
    }

    @Test
    fun printSampleSkipsPrintingWhenQuickReconnectFails() {
        var printed = false
        // The printer closes right after connecting, so the link is dead before the print.
        statusPrinter("READY").use { printer.ConnectPrinter(4, "127.0.0.1", "CPCL") }
        // Returns 0 for success if it ever ran; printed stays false because the quick reconnect
        // fails first.
        print(PrintSampleItem(1, "Sample 1", "") { printed = true; 0 })
        assertEquals("Printer is offline or unreachable. Verify printer power/connection and tap Reconnect.", printStatus.value)
        assertFalse(printed)
        assertFalse(isPrinterConnected.value)
        // isPrinting is reset on this path too, so the buttons come back.
        assertFalse(isPrinting.value)
    }

    @Test
    fun printSampleReportsOfflinePrinterAndThrownSample() {
        statusPrinter("PAPER OUT").use {
            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            print(PrintSampleItem(1, "Sample 1", "") { printtest1() })
            // A status reply of "PAPER OUT" blocks the sample and names it in the message.
            assertEquals("Printer is offline (error, out of paper, or cover open). Sample 1 could not be printed.", printStatus.value)
        }
        statusPrinter("READY").use {
            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            print(PrintSampleItem(2, "Broken", "") { error("broken sample") })
            // A thrown sample is reported as code -1 and leaves the connection marked live.
            assertEquals("Printing failed for Broken (code: -1)", printStatus.value)
            assertTrue(isPrinterConnected.value)
        }
    }

    @Test
    fun searchSelectsOnlyASingleDeviceAndLp410ReplacesOnlyCpclOrEscPos() {
        selectedMode.value = "Bluetooth"
        bondDevices("NLS-LP410" to "00:11:22:33:44:55")
        // BPLT is neither CPCL nor ESC/POS, so search keeps it.
        selectedLanguage.value = "BPLT"
        search(7)
        assertEquals("Found 1 device(s)", status.value)
        assertEquals("NLS-LP410|00:11:22:33:44:55", selectedDevice.value)
        assertEquals("BPLT", selectedLanguage.value)
        selectedLanguage.value = "CPCL"
        search(7)
        // From CPCL the same device's search switches to BPLZ.
        assertEquals("BPLZ", selectedLanguage.value)

        bondDevices("NLS-LP410" to "00:11:22:33:44:55", "NLS-PP310" to "00:11:22:33:44:66")
        search(7)
        assertEquals("Found 2 device(s)", status.value)
        // With two results nothing is selected, so the user must choose.
        assertNull(selectedDevice.value)

        bondDevices()
        search(7)
        // bondDevices() with no pairs leaves nothing to find.
        assertEquals("No devices found (printers offline or out of range)", status.value)
    }

    @Test
    fun disconnectClearsTheListOnlyWhenTheLinkWasDead() {
        statusPrinter("READY").use {
            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            runBlocking {
                DisconnectPrinter(printer, isPrinterConnected, detectedPrinterName, status, discoveredDevices, selectedDevice, currentScreen)
                    .disconnect()
            }
            assertEquals("Disconnected from Network: 127.0.0.1", status.value)
            assertEquals("chosen", selectedDevice.value)
            // Disconnect always goes back to the connection screen.
            assertEquals(AppScreen.CONNECTION, currentScreen.value)
            runBlocking {
                DisconnectPrinter(printer, isPrinterConnected, detectedPrinterName, status, discoveredDevices, selectedDevice, currentScreen)
                    .disconnect()
            }
            assertEquals(emptyList<String>(), discoveredDevices.value)
            assertNull(selectedDevice.value)
        }
    }

    @Test
    fun reconnectPrinterUpdatesStatusOnlyOnSuccess() {
        statusPrinter("READY").use {
            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            runBlocking { reconnectPrinter(isPrinting, printStatus, printer, isPrinterConnected, detectedPrinterName, status) }
            assertEquals("Reconnected successfully! Ready to print.", printStatus.value)
            assertEquals("Connected to Network: 127.0.0.1", status.value)
        }
        status.value = "before"
        // The printer is closed by now, so reconnect fails.
        runBlocking { reconnectPrinter(isPrinting, printStatus, printer, isPrinterConnected, detectedPrinterName, status) }
        assertEquals("Reconnection failed. Please verify printer power/cable and tap Reconnect.", printStatus.value)
        // Failure leaves the connection screen's status as it was.
        assertEquals("before", status.value)
        assertFalse(isPrinterConnected.value)
        assertFalse(isPrinting.value)
    }

    @Test
    fun broadcastsActOnlyInTheirModeWhileConnected() {
        var pendingRan = false
        val pendingUsbAction = mutableStateOf<(() -> Unit)?>({ pendingRan = true })
        val receiver = PrinterBroadcastReceiver(
            printer, pendingUsbAction, status, selectedMode, isPrinterConnected, printStatus, discoveredDevices, selectedDevice
        )
        fun receive(intent: Intent) = receiver.onReceive(context, intent)
        val permission = Intent("com.newland.nlsprint.USB_PERMISSION")
        // A denial clears the parked connect without running it.
        receive(Intent(permission).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        assertEquals("USB permission denied by user", status.value)
        assertFalse(pendingRan)
        assertNull(pendingUsbAction.value)
        pendingUsbAction.value = { pendingRan = true }
        // A grant runs the parked connect once, then clears it.
        receive(Intent(permission).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertTrue(pendingRan)
        assertNull(pendingUsbAction.value)

        TcpPrinter().use {
            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            selectedMode.value = "Bluetooth"
            // In Bluetooth mode a USB detach is ignored, and so is a state change with no
            // EXTRA_STATE.
            receive(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
            receive(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
            assertTrue(printer.isConnected)
            // STATE_TURNING_OFF already counts as disabled and drops the link.
            receive(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF))
            assertEquals("Printer disconnected: Bluetooth was disabled", printStatus.value)
            assertFalse(printer.isConnected)

            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            // An ACL disconnect is matched by the MAC after "|" in the selected device; a
            // different MAC is ignored.
            selectedDevice.value = "NLS-PP310|00:11:22:33:44:55"
            fun aclDisconnected(mac: String) = Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
            receive(aclDisconnected("00:11:22:33:44:66"))
            assertTrue(printer.isConnected)
            receive(aclDisconnected("00:11:22:33:44:55"))
            assertEquals("Printer offline or disconnected (Bluetooth lost)", status.value)

            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            selectedMode.value = "USB"
            // In USB mode ACL events are ignored, even one with no device.
            receive(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
            assertTrue(printer.isConnected)
            selectedDevice.value = "NLS-LP410"
            // A detach in USB mode drops the link and empties the device list.
            receive(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbPrinterDevice("NLS-LP410")))
            assertEquals("Printer disconnected (USB detached)", status.value)
            assertEquals(emptyList<String>(), discoveredDevices.value)
        }
    }
}
