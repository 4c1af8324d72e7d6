/*
 * Enumerates devices for one port type into a fixed eight-slot buffer on the IO dispatcher, then
 * publishes the non-blank names and a status text. When exactly one device is found, it is
 * auto-selected, the language may be changed from its model name, and in Network mode its host is
 * copied into the address field; any other count clears the selection.
 */
package com.newland.nlsprint

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Search for devices
class SearchDevices(
    private val status: MutableState<String>,
    private val printer: PrintTest,
    private val portType: Int,
    private val discoveredDevices: MutableState<List<String>>,
    private val selectedMode: MutableState<String>,
    private val selectedDevice: MutableState<String?>,
    private val selectedLanguage: MutableState<String>,
    private val networkIpAddress: MutableState<String>
) {
    suspend fun search() {
        status.value = "Searching devices..."
        val (count, names) = withContext(Dispatchers.IO) {
            // At most eight names can be returned; unused slots stay empty and are filtered out
            // below.
            val buffer = Array(8) { "" }
            try {
                // Any exception gives count -1, which the status below reports as no devices.
                printer.EnumDevice(portType, buffer, buffer.size) to buffer
            } catch (_: Throwable) {
                -1 to buffer
            }
        }
        val devices = names.filter { it.isNotBlank() }
        discoveredDevices.value = devices
        status.value = when {
            // The status uses the returned count, not the number of non-blank names.
            count > 0 -> "Found $count device(s)"
            selectedMode.value == "Bluetooth" -> "No devices found (printers offline or out of range)"
            else -> "No devices found"
        }
        if (devices.size == 1) {
            selectedDevice.value = devices[0]
            when {
                devices[0].contains("PP-310", ignoreCase = true) || devices[0].contains("PP310", ignoreCase = true) ->
                    selectedLanguage.value = "ESC/POS"
                devices[0].contains("LP-410", ignoreCase = true) || devices[0].contains("LP410", ignoreCase = true) -> {
                    // LP-410 only replaces ESC/POS or CPCL; any other language already chosen is
                    // kept.
                    if (selectedLanguage.value == "ESC/POS" || selectedLanguage.value == "CPCL")
                        selectedLanguage.value = "BPLZ"
                }
            }
            if (selectedMode.value == "Network") {
                // For "A|host:9100@B" this gives "host"; when a separator is missing, that step
                // keeps the whole string.
                val ip = devices[0].substringBefore('@').substringAfter('|').substringBefore(':').trim()
                if (ip.isNotBlank()) networkIpAddress.value = ip
            }
        } else {
            selectedDevice.value = null
        }
    }
}
