package com.newland.nlsprint

import kotlin.collections.emptyList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Disconnect from current printer
class DisconnectPrinter(
    private val printer: PrintTest,
    private val isPrinterConnected: androidx.compose.runtime.MutableState<Boolean>,
    private val detectedPrinterName: androidx.compose.runtime.MutableState<String?>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val discoveredDevices: androidx.compose.runtime.MutableState<List<String>>,
    private val selectedDevice: androidx.compose.runtime.MutableState<String?>,
    private val currentScreen: androidx.compose.runtime.MutableState<AppScreen>
) {
    /**
     * Both printer calls block, so they run on IO; state updates follow on the caller's context.
     */
    suspend fun disconnect() {
        val wasConnected = withContext(Dispatchers.IO) {
            // Probed before Disconnect so the result reflects the link as it was.
            val alive = printer.isConnectionAlive(200)
            printer.Disconnect()
            alive
        }
        isPrinterConnected.value = false
        status.value = "Disconnected from ${detectedPrinterName.value}"
        // The list is cleared only when the link was already dead, so a live device stays
        // selectable for reconnecting.
        if (!wasConnected) {
            discoveredDevices.value = emptyList()
            selectedDevice.value = null
        }
        currentScreen.value = AppScreen.CONNECTION
    }
}
