/*
 * Runs the app's two Compose screens. On the connection screen the user picks a port mode, a
 * printer language and a device, then searches and connects. On the print screen the user prints
 * samples, reconnects or disconnects. All state lives in remembered MutableState values that are
 * passed to the search, connect, print, reconnect and disconnect helpers and to a broadcast
 * receiver. Those helpers write back into the states, which drives recomposition, and
 * currentScreen picks the screen. A USB connect without permission is parked in pendingUsbAction
 * until the permission broadcast arrives.
 */
package com.newland.nlsprint

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.snbc.sdk.UsbInterfaceImpl
import kotlinx.coroutines.launch

/** Connection modes with their PrintTest port types. */
private val connectionModes = listOf("USB" to 3, "Bluetooth" to 7, "Network" to 4, "Serial" to 1)

/**
 * The receiver's IntentFilter and the permission PendingIntent's Intent both use this action, so
 * the two must stay equal or grants are never seen.
 */
private const val USB_PERMISSION = "com.newland.nlsprint.USB_PERMISSION"

/** [device] is the USB printer that the device info [selected] names; a blank one names the first printer. */
internal fun isSelectedUsbPrinter(printer: PrintTest, selected: String?, device: UsbDevice): Boolean {
    // Port type 3 is USB. The tests expect this call to trim the text and drop an "@" suffix, so "
    // X@001 " becomes "X", and to turn an empty string into "-1".
    val usbName = printer.normalizePortInfo(3, selected ?: "")
    // "-1" matches any device that isPrinterDevice accepts, so with nothing selected the first
    // printer in deviceList wins. Otherwise the name must equal the device's productName or its
    // deviceName.
    return UsbInterfaceImpl.isPrinterDevice(device) && (usbName == "-1" || usbName == device.productName || usbName == device.deviceName)
}

/**
 * FlowRow and TopAppBar are experimental APIs and need these opt-ins.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun NlsPrintApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one PrintTest, with its connection, survives recomposition; the
    // DisposableEffect below is keyed on it.
    val printer = remember { PrintTest(context) }
    // Status line of the connection screen, written by search, connect, disconnect and the
    // receiver.
    val status = remember { mutableStateOf("Select a connection mode and search for devices") }
    val selectedMode = remember { mutableStateOf("USB") }
    val selectedLanguage = remember { mutableStateOf(PrinterLanguage.CPCL.displayName) }
    val networkIpAddress = remember { mutableStateOf("") }
    // Device strings found by the last search, shown as radio choices; failed connects and
    // dead-link disconnects may empty it.
    val discoveredDevices = remember { mutableStateOf(emptyList<String>()) }
    // Null means no device is chosen; a search that finds exactly one device fills it in.
    val selectedDevice = remember { mutableStateOf<String?>(null) }
    val detectedPrinterName = remember { mutableStateOf<String?>(null) }
    val detectedLanguageInfo = remember { mutableStateOf<String?>(null) }
    val isPrinterConnected = remember { mutableStateOf(false) }
    val printStatus = remember { mutableStateOf("") }
    // True while a print or reconnect runs; it disables those buttons so jobs never overlap on the
    // one connection.
    val isPrinting = remember { mutableStateOf(false) }
    // A connect waiting for the USB permission result; the receiver runs it on a grant and clears
    // it in both cases.
    val pendingUsbAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val currentScreen = remember { mutableStateOf(AppScreen.CONNECTION) }
    // Recomputed on each recomposition from the chosen mode, for example "Network" gives 4.
    // first() would throw for a mode outside the list, but modes are only ever set from
    // connectionModes.
    val portType = connectionModes.first { it.first == selectedMode.value }.second

    // The key never changes, so the receiver is registered once, when NlsPrintApp enters
    // composition.
    DisposableEffect(printer) {
        // Gets every state it may change on permission results, USB detach and Bluetooth events.
        val receiver = PrinterBroadcastReceiver(
            printer, pendingUsbAction, status, selectedMode, isPrinterConnected, printStatus, discoveredDevices, selectedDevice
        )
        // Permission results, USB detach, adapter state changes and ACL disconnects are the only
        // events the app reacts to while it runs.
        val filter = IntentFilter(USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        // Not exported, so only broadcasts from this app reach it; the permission intent and the
        // test broadcasts therefore carry the package name.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Serves as the onDispose result, which Compose runs when NlsPrintApp leaves composition.
        ReceiverDisposable(context, receiver)
    }

    // Shared by the back icon and the Return button; the tests expect it to go back to CONNECTION
    // and to clear the device list only when the link was already dead.
    val disconnect: () -> Unit = {
        scope.launch {
            DisconnectPrinter(
                printer, isPrinterConnected, detectedPrinterName, status, discoveredDevices, selectedDevice, currentScreen
            ).disconnect()
        }
    }

    // Only one screen is composed at a time; each helper switches screens by writing
    // currentScreen.
    when (currentScreen.value) {
        AppScreen.CONNECTION -> Scaffold(topBar = ComposableSingletons.MainActivityKt.topBar) { padding ->
            Column(
                Modifier.padding(padding).padding(16.dp).fillMaxWidth().verticalScroll(rememberScrollState())
            ) {
                Text("Connection mode")
                FlowRow {
                    // The port type is not needed here; portType above is derived from the chosen
                    // name.
                    connectionModes.forEach { (mode, _) ->
                        ChoiceItem(mode, selectedMode.value == mode) { selectedMode.value = mode }
                    }
                }
                Text("Printer language")
                FlowRow {
                    // UNKNOWN is only a detection result, so the user is never offered it.
                    PrinterLanguage.entries.filter { it != PrinterLanguage.UNKNOWN }.forEach { lang ->
                        ChoiceItem(lang.displayName, selectedLanguage.value == lang.displayName) {
                            selectedLanguage.value = lang.displayName
                        }
                    }
                }
                // In Network mode the typed address, not a listed device, becomes the connect
                // target.
                if (selectedMode.value == "Network") {
                    OutlinedTextField(
                        value = networkIpAddress.value,
                        onValueChange = { networkIpAddress.value = it },
                        label = ComposableSingletons.MainActivityKt.ipHint,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Each found device is one radio row; choosing it stores the exact string that
                // connect later sends.
                discoveredDevices.value.forEach { device ->
                    ChoiceItem(device, selectedDevice.value == device) { selectedDevice.value = device }
                }
                Text(status.value, Modifier.padding(vertical = 8.dp))
                // Search reads portType as of this recomposition, so the mode chosen before the
                // click is used.
                Button(onClick = {
                    scope.launch {
                        SearchDevices(
                            status, printer, portType, discoveredDevices, selectedMode, selectedDevice, selectedLanguage, networkIpAddress
                        ).search()
                    }
                }, content = ComposableSingletons.MainActivityKt.searchButtonContent)
                // deviceInfo is fixed at click time: the typed IP in Network mode, otherwise the
                // selected device, or "" when none is selected.
                Button(onClick = {
                    val deviceInfo = if (selectedMode.value == "Network") networkIpAddress.value else selectedDevice.value ?: ""
                    val connect: () -> Unit = {
                        scope.launch {
                            // The tests expect a successful connect to switch to PRINT_SAMPLES,
                            // and a failed one to leave the screen as it is and only write status.
                            performConnect(
                                deviceInfo, printer, status, portType, selectedLanguage, selectedMode, detectedPrinterName,
                                isPrinterConnected, discoveredDevices, selectedDevice, detectedLanguageInfo, printStatus, currentScreen
                            )
                        }
                    }
                    // Only USB mode looks up the printer's device, to ask for its permission first.
                    val usbManager = context.getSystemService(UsbManager::class.java)
                    val usbDevice = if (selectedMode.value != "USB") null else usbManager?.deviceList?.values?.firstOrNull {
                        // With an empty deviceInfo this matches the first USB printer, the same
                        // one a blank selection connects to.
                        isSelectedUsbPrinter(printer, deviceInfo, it)
                    }
                    if (usbManager != null && usbDevice != null && !usbManager.hasPermission(usbDevice)) {
                        // The connect runs when PrinterBroadcastReceiver gets the grant.
                        pendingUsbAction.value = connect
                        // Explicit package so the not-exported receiver gets the result.
                        val permissionIntent = Intent(USB_PERMISSION).setPackage(context.packageName)
                        // UsbManager adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the sent
                        // intent, which is why the PendingIntent must be mutable.
                        usbManager.requestPermission(
                            usbDevice, PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE)
                        )
                    } else {
                        // Non-USB modes, USB with no matching device, or USB with permission
                        // already held connect at once; performConnect reports any failure itself.
                        connect()
                    }
                }, content = ComposableSingletons.MainActivityKt.connectButtonContent)
                // Finishes the Activity only when the context is one; otherwise the click does
                // nothing.
                OutlinedButton(
                    onClick = { (context as? Activity)?.finish() },
                    content = ComposableSingletons.MainActivityKt.endButtonContent
                )
            }
        }

        // The back arrow disconnects just as the Return button does.
        AppScreen.PRINT_SAMPLES -> Scaffold(topBar = {
            TopAppBar(
                title = ComposableSingletons.MainActivityKt.printSamplesTitle,
                navigationIcon = { IconButton(onClick = disconnect, content = ComposableSingletons.MainActivityKt.backIcon) }
            )
        }) { padding ->
            Column(
                Modifier.padding(padding).padding(16.dp).fillMaxWidth().verticalScroll(rememberScrollState())
            ) {
                // Kotlin renders a null name as "null".
                Text("Printer: ${detectedPrinterName.value}")
                Text("Language: ${detectedLanguageInfo.value}")
                Text(printStatus.value, Modifier.padding(vertical = 8.dp))
                // Each sample runs through printSample; the tests expect "<title> printed
                // successfully!" on success.
                printSamples.forEach { sample ->
                    Button(
                        onClick = { scope.launch { printSample(sample, printer, isPrinting, printStatus, isPrinterConnected) } },
                        enabled = !isPrinting.value
                    ) { Text(sample.title) }
                    Text(sample.description)
                }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            reconnectPrinter(isPrinting, printStatus, printer, isPrinterConnected, detectedPrinterName, status)
                        }
                    },
                    enabled = !isPrinting.value
                ) { Text("Reconnect") }
                OutlinedButton(onClick = disconnect, content = ComposableSingletons.MainActivityKt.returnButtonContent)
            }
        }
    }
}

/**
 * Each item pairs an id, a title, a description and the PrintTest call it runs. The titles are
 * also the button texts that the UI tests click.
 */
private val printSamples = listOf(
    PrintSampleItem(1, "Sample 1", "Sample label 1 in the active language") { printtest1() },
    PrintSampleItem(2, "Sample 2", "Sample label 2 in the active language") { printtest2() },
    PrintSampleItem(3, "Self-Test Page", "The printer's self-check configuration page") { PrintSelfCheckingPage() },
    PrintSampleItem(4, "Cancel Hex Dump Mode", "Takes the printer out of hex dump mode") { cancelHexDumpMode() }
)

/**
 * The whole row is selectable and the RadioButton has no onClick, so each tap is handled once, by
 * the row.
 */
@Composable
private fun ChoiceItem(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(Modifier.selectable(selected = selected, onClick = onSelect).padding(end = 8.dp)) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
