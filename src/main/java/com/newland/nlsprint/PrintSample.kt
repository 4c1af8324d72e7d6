/*
 * Runs one print sample and reports progress through Compose state: it probes the printer on the
 * IO dispatcher, tries a single reconnect if the probe fails, runs the sample's block off the main
 * thread and maps its integer result to a status message.
 */
package com.newland.nlsprint

import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun printSample(
    sample: PrintSampleItem,
    printer: PrintTest,
    isPrinting: MutableState<Boolean>,
    printStatus: MutableState<String>,
    isPrinterConnected: MutableState<Boolean>
) {
    // Set before the try so the finally clears it on every exit, including the early return after
    // a failed reconnect.
    isPrinting.value = true
    try {
        printStatus.value = "Verifying printer connection..."
        val alive = withContext(Dispatchers.IO) {
            isAlive(printer)
        }
        if (!alive) {
            Log.w("MainActivity", "Printer not responding before print. Attempting quick reconnect...")
            printStatus.value = "Connection lost. Attempting quick reconnect..."
            val reconnected = withContext(Dispatchers.IO) {
                printer.reconnect()
            }
            if (reconnected) {
                isPrinterConnected.value = true
                printStatus.value = "Reconnected! Printing ${sample.title}..."
            } else {
                isPrinterConnected.value = false
                printStatus.value =
                    "Printer is offline or unreachable. Verify printer power/connection and tap Reconnect."
                return
            }
        }

        printStatus.value = "Printing ${sample.title}..."
        // A thrown exception is logged and becomes -1, so it reaches the message selection below
        // instead of escaping the coroutine.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                sample.execute(printer)
            }
        }.onFailure {
            Log.e("MainActivity", "Error executing print sample: ${sample.title}", it)
        }.getOrDefault(-1)

        isPrinterConnected.value = printer.isConnected

        // Branches are checked in order, and any result of 0 or more counts as success; e.g. -1
        // with the printer still connected yields "code: -1".
        printStatus.value = when {
            result >= 0 -> "${sample.title} printed successfully!"
            result == -3 -> "Printer is offline (error, out of paper, or cover open). ${sample.title} could not be printed."
            !printer.isConnected -> "Printer is offline or disconnected. Please verify connection and tap Reconnect."
            else -> "Printing failed for ${sample.title} (code: $result)"
        }
    } finally {
        isPrinting.value = false
    }
}
