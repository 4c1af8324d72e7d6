/*
 * Runs MainActivity under Robolectric with the Compose test rule and the RecordingUsbManager
 * shadow, and drives it only through visible texts and broadcasts. Each test opens a test printer
 * first: a TcpPrinter, a BluetoothPrinter on a bonded device's socket, or a UsbPrinter. It then
 * clicks through search and connect, waits for status texts, and checks the bytes the printer
 * received. The helpers at the top wrap clicking, waiting and sending broadcasts, so a failed wait
 * shows the whole semantics tree.
 */
package com.newland.nlsprint

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/** Jobs 2 to 9, each driven through MainActivity's screen against a printer stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingUsbManager::class])
class AppJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the activity is read only after the rule has launched it.
     */
    private val usbManager get() = compose.activity.getSystemService(UsbManager::class.java)!!

    /**
     * The connection screen scrolls, so nodes are scrolled into view before the click or it may
     * miss.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls for up to 15 seconds, because search and connect run in coroutines and finish off the
     * UI thread.
     */
    private fun waitFor(text: String) = try {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        // Turns a timeout into an AssertionError that carries a dump of the screen, so a failure
        // shows what was displayed.
        throw AssertionError("\"$text\" not shown on:\n" + compose.onRoot().printToString(), e)
    }

    /** Waits until the printer stand-in got [data]: it reads what the app wrote on threads of its own. */
    private fun received(printer: ReceivedData, data: String) = compose.waitUntil(5_000) { printer.text().contains(data) }

    /**
     * The package makes the broadcast reach the not-exported receiver; waitForIdle lets the state
     * it writes recompose before the next check.
     */
    private fun broadcast(intent: Intent) {
        compose.activity.sendBroadcast(intent.setPackage(compose.activity.packageName))
        compose.waitForIdle()
    }

    private fun connectOverNetwork() {
        click("Network")
        click("Search Devices")
        waitFor("Found 1 device(s)")
        click("Connect Printer")
        waitFor("nlsprint - Print Samples")
    }

    /**
     * The true flag grants permission up front, so connect goes straight through without a
     * permission request.
     */
    private fun connectUsbPrinter() {
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinterDevice("NLS-LP410"), true)
        click("Search Devices")
        waitFor("Found 1 device(s)")
        click("Connect Printer")
        waitFor("nlsprint - Print Samples")
    }

    @Test
    fun networkSearchFillsIpAndConnectDetectsLanguage() {
        // use closes the listening printer when the test ends, pass or fail.
        TcpPrinter().use { printer ->
            connectOverNetwork()
            compose.onNodeWithText("Printer: Network: 127.0.0.1").assertExists()
            compose.onNodeWithText("Language: BPLZ (Auto-detected)").assertExists()
            // The language probe sent during connect must reach the printer.
            received(printer, "! U1 getvar \"device.languages\"")
        }
    }

    @Test
    fun bluetoothSearchSetsPp310LanguageConnectsAndLosesPrinterWhenAdapterTurnsOff() {
        val device = bondDevices("NLS-PP310" to "00:11:22:33:44:55").first()
        val printer = BluetoothPrinter(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        click("Bluetooth")
        click("Search Devices")
        waitFor("Found 1 device(s)")
        // Search chose ESC/POS for this device name; detection later replaces it with BPLZ.
        compose.onNodeWithText("ESC/POS").assertIsSelected()
        click("Connect Printer")
        waitFor("Language: BPLZ (Auto-detected)")
        received(printer, "! U1 getvar \"device.languages\"")
        // Turning the adapter off must end the session with a status on the print screen.
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        waitFor("Printer disconnected: Bluetooth was disabled")
    }

    @Test
    fun serialSearchAndConnectEndInTheirStatusTexts() {
        click("Serial")
        click("Search Devices")
        // Only waits for the search to end; serial search has no device count to check.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Searching devices...")).fetchSemanticsNodes().isEmpty() }
        click("Connect Printer")
        waitFor("Connection failed: printer offline or unreachable")
    }

    @Test
    fun printsEachSampleOverUsb() {
        // Created before the device is added, so the app's USB writes reach it.
        val printer = UsbPrinter()
        connectUsbPrinter()
        click("Sample 1")
        waitFor("Sample 1 printed successfully!")
        received(printer, "^FDNLS Sample 1^FS")
        click("Sample 2")
        waitFor("Sample 2 printed successfully!")
        received(printer, "^FDNLS Sample 2^FS")
        click("Self-Test Page")
        waitFor("Self-Test Page printed successfully!")
        received(printer, "~WC")
        // Each sample button reappears once the previous job ends, since isPrinting disables them
        // during a job.
        click("Cancel Hex Dump Mode")
        waitFor("Cancel Hex Dump Mode printed successfully!")
        received(printer, "! U1 HEXDUMP OFF")
    }

    @Test
    fun reconnectButtonReconnects() {
        TcpPrinter().use {
            connectOverNetwork()
            click("Reconnect")
            waitFor("Reconnected successfully! Ready to print.")
        }
    }

    @Test
    fun backIconAndReturnButtonDisconnect() {
        TcpPrinter().use {
            connectOverNetwork()
            compose.onNodeWithContentDescription("Back to main").performClick()
            waitFor("Disconnected from Network: 127.0.0.1")
            // The device choice survives a live-link disconnect, so Connect works again at once.
            click("Connect Printer")
            waitFor("nlsprint - Print Samples")
            click("Return to Main Screen")
            waitFor("nlsprint - Printer Setup")
        }
    }

    @Test
    fun endApplicationFinishesActivity() {
        click("End Application")
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun usbPermissionDenialShowsStatusAndGrantRunsPendingConnect() {
        val device = usbPrinterDevice("NLS-LP410")
        // No permission this time, so Connect must request it and park the connect.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
        UsbPrinter()
        click("Search Devices")
        waitFor("Found 1 device(s)")
        // Robolectric does not answer the request, so the test sends the permission result itself.
        val permission = Intent("com.newland.nlsprint.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
        click("Connect Printer")
        // A denial drops the parked connect, so the grant below needs a fresh Connect click.
        broadcast(Intent(permission).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        waitFor("USB permission denied by user")
        click("Connect Printer")
        // Permission is granted in the manager before the broadcast, so the connect it runs then
        // succeeds.
        usbManager.grantPermission(device)
        broadcast(Intent(permission).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        waitFor("nlsprint - Print Samples")
    }

    @Test
    fun usbDetachMarksPrinterLost() {
        UsbPrinter()
        connectUsbPrinter()
        // A detach in USB mode while connected must end the session with this status.
        broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbPrinterDevice("NLS-LP410")))
        waitFor("Printer disconnected: USB cable was unplugged")
    }
}
