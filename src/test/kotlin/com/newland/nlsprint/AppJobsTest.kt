package com.newland.nlsprint

import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 2 to 9, each driven through MainActivity's screen against a printer stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingUsbManager::class])
class AppJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the printer stand-in got [data]: it reads what the app wrote on threads of its own. */
    private fun received(printer: ReceivedData, data: String) = compose.waitUntil(5_000) { printer.text().contains(data) }

    @Test
    fun networkSearchFillsIpAndConnectDetectsLanguage() {
        TcpPrinter().use { printer ->
            click("Network")
            click("Search Devices")
            waitFor("Found 1 device(s)")
            compose.onNodeWithText("127.0.0.1").assertExists()
            click("Connect Printer")
            waitFor("nlsprint - Print Samples")
            compose.onNodeWithText("Printer: Network: 127.0.0.1").assertExists()
            compose.onNodeWithText("Language: BPLZ (Auto-detected)").assertExists()
            received(printer, "! U1 getvar \"device.languages\"")
        }
    }

    @Test
    fun usbPermissionGrantRunsPendingConnectThenPrintsSample() {
        val usbManager = compose.activity.getSystemService(UsbManager::class.java)!!
        val device = usbPrinterDevice("NLS-LP410")
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
        val printer = UsbPrinter()
        click("Search Devices")
        waitFor("Found 1 device(s)")
        click("Connect Printer")
        usbManager.grantPermission(device)
        compose.activity.sendBroadcast(
            Intent("com.newland.nlsprint.USB_PERMISSION").setPackage(compose.activity.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        )
        waitFor("nlsprint - Print Samples")
        compose.onNodeWithText("Language: BPLZ (Auto-detected)").assertExists()
        click("Sample 1")
        waitFor("Sample 1 printed successfully!")
        received(printer, "^FDNLS Sample 1^FS")
    }
}
