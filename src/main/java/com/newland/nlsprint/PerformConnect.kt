/*
 * Connects to a printer on Dispatchers.IO, then auto-detects its command language and writes each
 * outcome into the caller's Compose state. The connect result picks the path. A result of -2
 * reports a permission error. A result of -1, or any other nonzero code, removes the device from
 * discoveredDevices and clears the selection. A result of 0 moves on to detection. Only a
 * connection that survives detection is marked connected and switches to the print samples screen.
 */
package com.newland.nlsprint

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Connect to the printer, run language auto-detection, and update all state accordingly.
 */
suspend fun performConnect(
    deviceInfo: String,
    printer: PrintTest,
    status: MutableState<String>,
    connectionType: Int,
    selectedLanguage: MutableState<String>,
    selectedMode: MutableState<String>,
    detectedPrinterName: MutableState<String?>,
    isPrinterConnected: MutableState<Boolean>,
    discoveredDevices: MutableState<List<String>>,
    selectedDevice: MutableState<String?>,
    detectedLanguageInfo: MutableState<String?>,
    printStatus: MutableState<String>,
    currentScreen: MutableState<AppScreen>
) {
    status.value = "Connecting to printer..."
    // A list entry is deviceInfo itself, or in Network mode a "name|ip:port" entry for its address.
    val isTried = { entry: String ->
        entry == deviceInfo || connectionType == 4 && printer.normalizePortInfo(4, entry) == printer.normalizePortInfo(4, deviceInfo)
    }
    // Any Throwable from ConnectPrinter becomes -1, so a crash takes the same unreachable path as
    // an offline printer.
    val ec = withContext(Dispatchers.IO) {
        try { printer.ConnectPrinter(connectionType, deviceInfo, selectedLanguage.value) } catch (_: Throwable) { -1 }
    }

    // ── Permission denied ────────────────────────────────────────────────────────────────
    if (ec == -2) {
        status.value = "Connection failed: Permission denied for $deviceInfo"
        return
    }
    // ── Printer unreachable or connect threw ─────────────────────────────────────────────
    if (ec == -1) {
        status.value = "Connection failed: printer offline or unreachable"
        // This drops deviceInfo's entries from the list so an offline printer is not offered again.
        discoveredDevices.value = discoveredDevices.value.filter { !isTried(it) }
        selectedDevice.value = null
        return
    }

    if (ec != 0) {
        status.value = "Connection failed: printer is offline (SDK code: $ec, lastError: ${printer.lastErrorCode()})"
        discoveredDevices.value = discoveredDevices.value.filter { !isTried(it) }
        selectedDevice.value = null
        return
    }

    // Example: "BT|Printer1@AA:BB" yields "Printer1". If there is no '|', the text up to '@' is
    // kept; if there is no '@' either, the whole string is kept.
    val deviceName = deviceInfo.substringAfter('|').substringBefore('@')
    detectedPrinterName.value = "${selectedMode.value}: $deviceName"
    status.value = "Connected to $deviceName - Detecting language..."

    val detectedLang = withContext(Dispatchers.IO) {
        PrinterLanguage.detectWithTimeout(printer)
    }

    // Detection can leave the link dropped, so it is checked again here before the printer is
    // reported as connected.
    if (!printer.isConnected) {
        status.value =
            "Connection lost during language detection for $deviceName. Please reconnect."
        isPrinterConnected.value = false
        discoveredDevices.value = discoveredDevices.value.filter { !isTried(it) }
        selectedDevice.value = null
        return
    }

    // On UNKNOWN, the previously selected language stays in use and is shown only as a default.
    if (detectedLang != PrinterLanguage.UNKNOWN) {
        selectedLanguage.value = detectedLang.displayName
        detectedLanguageInfo.value = "${detectedLang.displayName} (Auto-detected)"
    } else {
        detectedLanguageInfo.value = "Undetermined (Default: ${selectedLanguage.value})"
    }

    isPrinterConnected.value = true
    printStatus.value = "Ready to print"
    currentScreen.value = AppScreen.PRINT_SAMPLES
}
