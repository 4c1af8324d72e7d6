/*
 * Reconnects on Dispatchers.IO with isPrinting set to true for the duration, then stores the
 * boolean result in isPrinterConnected. Success updates both status texts, while failure changes
 * only printStatus and leaves status as it was.
 */
package com.newland.nlsprint

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reconnect to the printer and update UI state.
 */
suspend fun reconnectPrinter(
    isPrinting: MutableState<Boolean>,
    printStatus: MutableState<String>,
    printer: PrintTest,
    isPrinterConnected: MutableState<Boolean>,
    detectedPrinterName: MutableState<String?>,
    status: MutableState<String>
) {
    isPrinting.value = true
    printStatus.value = "Reconnecting to printer..."
    val ok = withContext(Dispatchers.IO) { printer.reconnect() }
    isPrinterConnected.value = ok
    if (ok) {
        printStatus.value = "Reconnected successfully! Ready to print."
        status.value = "Connected to ${detectedPrinterName.value}"
    } else {
        printStatus.value = "Reconnection failed. Please verify printer power/cable and tap Reconnect."
    }
    // This is reset on both outcomes, but an exception thrown by reconnect would skip it.
    isPrinting.value = false
}
