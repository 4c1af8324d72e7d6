/*
 * Closes the printer link on the IO dispatcher, then resets the shared Compose state and returns
 * the UI to the connection screen. Whether the discovered device list and selection survive
 * depends on whether the link was still alive just before closing.
 */
package com.newland.nlsprint

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Disconnect from current printer
class DisconnectPrinter(
    private val printer: PrintTest,
    private val isPrinterConnected: MutableState<Boolean>,
    private val detectedPrinterName: MutableState<String?>,
    private val status: MutableState<String>,
    private val discoveredDevices: MutableState<List<String>>,
    private val selectedDevice: MutableState<String?>,
    private val currentScreen: MutableState<AppScreen>
) {
    suspend fun disconnect() {
        val wasConnected = withContext(Dispatchers.IO) {
            // Probed before Disconnect so the result reflects the link as it was, not after
            // closing.
            val alive = printer.isConnectionAlive(200)
            printer.Disconnect()
            alive
        }
        isPrinterConnected.value = false
        status.value = "Disconnected from ${detectedPrinterName.value}"
        // A dead link leaves the discovered list and selection stale, so they are cleared; a live
        // one keeps them.
        if (!wasConnected) {
            discoveredDevices.value = emptyList()
            selectedDevice.value = null
        }
        currentScreen.value = AppScreen.CONNECTION
    }
}
