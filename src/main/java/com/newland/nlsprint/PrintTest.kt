/*
 * Manages one connection to a label or receipt printer through the native LabelPrinter SDK: it
 * lists candidate ports, opens a connection in a chosen printer language, checks that the link and
 * the printer are still usable, detects the printer's emulation language and sends sample jobs.
 * The companion object holds stateless helpers that parse status replies and build raw byte jobs,
 * so they can run without a device. The instance state is shared by every method: isConnected,
 * activeLanguage, the native language code nLang, and the last port type and normalized port info.
 * ConnectPrinter stores that state, and reconnect, setActiveLanguage, printSample and
 * isConnectionAlive reuse it. ConnectPrinter has to succeed first, because print, probe and
 * detection methods return -1 or UNKNOWN while isConnected is false, and a negative write result
 * or an exception clears the flag again.
 */
package com.newland.nlsprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.snbc.sdk.BluetoothEnum
import com.snbc.sdk.LabelPrinter
import com.snbc.sdk.NETEnum
import com.snbc.sdk.USBEnum
import com.snbc.sdk.UsbInterfaceImpl
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * context is optional. Without it the UsbManager and BluetoothManager lookups yield null, so USB
 * listing relies on the SDK enumerator alone and Bluetooth code falls back to
 * BluetoothAdapter.getDefaultAdapter().
 */
class PrintTest(private val context: Context? = null) {
    companion object {
        private const val TAG = "PrintTest"
        
        /**
         * Runs once, when the companion object is first used. A load failure is only logged, so
         * the parsing and building helpers still work where the native library is missing; native
         * calls made later can then throw, and most instance methods wrap them in catch blocks.
         */
        init {
            try {
                LabelPrinter.LoadLibrary("LabelPrinterSDK")
            } catch (e: Throwable) {
                Log.w(TAG, "Native library load deferred or running on test host: ${e.message}")
            }
        }

        /**
         * Guesses the printer language from whichever replies the caller has. Raw bytes are
         * examined first, then the single status byte, then text; the first rule that matches
         * decides, and UNKNOWN is returned when none does. Example: a one-byte reply 0x12 has bit
         * 0x02 set and bit 0x80 clear, so it returns ESCPOS, while 0x92 fails the 0x80 test and
         * falls through.
         */
        fun parseLanguageResponse(
            escPosStatusByte: Int? = null,
            textResponse: String? = null,
            rawBytes: ByteArray? = null,
            cpclResponse: String? = null
        ): PrinterLanguage {
            if (rawBytes != null && rawBytes.isNotEmpty()) {
                // A six-byte frame whose first byte is 2 and last byte is 3 marks BPLT;
                // parsePrinterOnlineStatus reads the same frame shape for the online state.
                if (rawBytes.size == 6 && rawBytes[0] == 2.toByte() && rawBytes[5] == 3.toByte()) {
                    return PrinterLanguage.BPLT
                }
                if (rawBytes.size == 1) {
                    val st = rawBytes[0].toInt()
                    // A lone byte counts as an ESC/POS status byte only when bit 0x02 is set and
                    // bit 0x80 is clear. Any other single byte, or a length other than 1 or 6,
                    // falls through to the later checks.
                    if ((st and 0x02) == 2 && (st and 0x80) == 0) {
                        return PrinterLanguage.ESCPOS
                    }
                }
            }
            if (escPosStatusByte != null) {
                val st = escPosStatusByte
                if ((st and 0x02) == 2 && (st and 0x80) == 0) {
                    return PrinterLanguage.ESCPOS
                }
            }
            // The elvis operator skips textResponse only when it is null. A blank but non-null
            // textResponse therefore hides cpclResponse, and the text rules are not run at all.
            val resp = textResponse ?: cpclResponse
            if (!resp.isNullOrBlank()) {
                val trimmed = resp.trim()
                // Keyword tests run on the lowercased copy and marker tests on the trimmed
                // original, so keywords match in any letter case.
                val lower = trimmed.lowercase()
                // The BPLZ rules come before every other text rule, so a reply that also contains
                // CPCL or BPLE keywords is still reported as BPLZ.
                if (trimmed.contains("") && trimmed.contains("") && trimmed.contains(",")) return PrinterLanguage.BPLZ
                if (lower.contains("") || lower.contains("") || (trimmed.contains("") && (lower.contains("") || lower.contains("") || lower.contains("")))) return PrinterLanguage.BPLZ
                // CPCL is tested ahead of BPLE and BPLT here; the CPCL rule at the end only
                // catches replies that no other rule claimed.
                if (lower.contains("")) return PrinterLanguage.CPCL
                if (trimmed.matches(Regex("")) || lower.contains("bple") || lower.contains("") || trimmed.startsWith("") || trimmed.startsWith("") || trimmed.startsWith("")) return PrinterLanguage.BPLE
                if (lower.contains("") || lower.contains("") || ((lower.contains("") || lower.contains("")) && !trimmed.contains(""))) return PrinterLanguage.BPLT
                if (lower.contains("line_print") || lower.contains("")) return PrinterLanguage.ESCPOS
                // Last resort: any text that begins with a double quote or mentions status is
                // treated as CPCL, so quoted values and generic status lines that matched nothing
                // earlier end up as CPCL.
                if (lower.startsWith("\"") || lower.contains("status")) return PrinterLanguage.CPCL
            }
            // Reached when raw bytes, status byte and text are all absent, blank or unmatched.
            return PrinterLanguage.UNKNOWN
        }

        /**
         * Decides whether a reply means the printer is ready, with the same input precedence as
         * parseLanguageResponse: raw bytes, then the status byte, then text. With no usable input
         * it returns false, that is, when no bytes have a recognized shape, no status byte
         * qualifies and the text is null or blank.
         */
        fun parsePrinterOnlineStatus(
            escPosStatusByte: Int? = null,
            textResponse: String? = null,
            rawBytes: ByteArray? = null
        ): Boolean {
            if (rawBytes != null && rawBytes.isNotEmpty()) {
                if (rawBytes.size == 1) {
                    val st = rawBytes[0].toInt()
                    if ((st and 0x02) == 2 && (st and 0x80) == 0) {
                        // Online means bits 0x08, 0x20 and 0x40 are all clear. Example: 0x12
                        // passes the shape test and has none of the three bits set, so the result
                        // is true; 0x1A has 0x08 set, so the result is false.
                        return (st and 0x08) == 0 && (st and 0x20) == 0 && (st and 0x40) == 0
                    }
                }
                if (rawBytes.size == 6 && rawBytes[0] == 2.toByte() && rawBytes[5] == 3.toByte()) {
                    // Only the low five bits of the second byte are read as error flags, and the
                    // upper three bits are ignored. Example: a second byte of 0x20 gives 0x20 and
                    // 0x1F = 0, so the printer is online; 0x21 gives 1, so it is not.
                    val status = rawBytes[1].toInt() and 0x1F
                    return status == 0
                }
            }

            // Evaluated only when the raw bytes did not decide. A status byte that fails the shape
            // test does not return here; it drops through to the text checks.
            if (escPosStatusByte != null) {
                val st = escPosStatusByte
                if ((st and 0x02) == 2 && (st and 0x80) == 0) {
                    return (st and 0x08) == 0 && (st and 0x20) == 0 && (st and 0x40) == 0
                }
            }

            if (!textResponse.isNullOrBlank()) {
                // Uppercasing lets the keyword tests match replies in any letter case. One keyword
                // anywhere in the reply means not ready, even if the reply also contains positive
                // words.
                val cleanStr = textResponse.trim().uppercase()
                if (cleanStr.contains("OFFLINE")) return false
                if (cleanStr.contains("PAPER OUT")) return false
                if (cleanStr.contains("MEDIA OUT")) return false
                if (cleanStr.contains("HEAD OPEN")) return false
                if (cleanStr.contains("COVER OPEN")) return false
                if (cleanStr.contains("PAUSED")) return false
                if (cleanStr.contains("ERROR")) return false
                // When the whole reply matches this pattern, one exact comparison settles the
                // answer and the field checks below are skipped.
                if (cleanStr.matches(Regex(""))) return cleanStr == ""

                // For comma-separated status replies, marker characters are removed and the text
                // is split on commas. With at least three fields, the second and third fields
                // (indices 1 and 2) are compared with a flag value, and a match in either one
                // means not ready. With fewer than three fields the default below decides.
                if (cleanStr.contains("") && cleanStr.contains(",")) {
                    val parts = cleanStr.replace("", "").replace("", "").split(",")
                    if (parts.size >= 3) {
                        val s1 = parts.getOrNull(1)?.trim()
                        val s2 = parts.getOrNull(2)?.trim()
                        if (s1 == "" || s2 == "") return false
                    }
                }
                // Any non-blank text that no rule rejected counts as online, so an unrecognized
                // reply is treated as ready.
                return true
            }
            // Reached when no bytes decided and the text is null or blank.
            return false
        }

        /**
         * enumBluetoothDevices uses this check to move likely printers to the top of its list.
         * Matching is by substring of the trimmed, lowercased name, so keywords also match inside
         * longer words; for example, a name containing "barcode" matches "bar". Null or blank
         * names are never printers.
         */
        fun isPrinterDeviceName(name: String?): Boolean {
            if (name.isNullOrBlank()) return false
            val n = name.lowercase().trim()
            return listOf("", "", "", "", "printer", "", "label", "pos", "receipt", "", "newland", "thermal", "bar").any { n.contains(it) }
        }

        /**
         * Builds a complete ESC/POS receipt as one byte array, meant for a single WritePort call.
         * Control sequences and text are appended in print order. Text is encoded as US-ASCII, so
         * any character outside ASCII comes out as a replacement byte. sampleIndex 1 selects the
         * order receipt and any other value selects the diagnostic sheet, for the title, the body
         * and the barcode data alike.
         */
        fun buildEscPosSample(sampleIndex: Int = 1): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf())
            out.write(byteArrayOf())
            out.write(byteArrayOf())
            out.write("".toByteArray(Charsets.US_ASCII))
            out.write(byteArrayOf())
            out.write((if (sampleIndex == 1) "ESC/POS Receipt Test 1" else "ESC/POS Diagnostic Test 2").let { "$it\n" }.toByteArray(Charsets.US_ASCII))
            out.write("".toByteArray(Charsets.US_ASCII))
            out.write(byteArrayOf())
            if (sampleIndex == 1) {
                out.write("Order: #89421   Date: 2026-09-12\n".toByteArray(Charsets.US_ASCII))
                // All amounts are fixed text and nothing is computed; the three item prices add up
                // to the printed subtotal, 12.50 + 4.50 + 28.00 = 45.00.
                out.write("Item 1: 3-inch Label Roll     $12.50\n".toByteArray(Charsets.US_ASCII))
                out.write("Item 2: Thermal Receipt Paper  $4.50\n".toByteArray(Charsets.US_ASCII))
                out.write("Item 3: Li-ion Battery Pack   $28.00\n".toByteArray(Charsets.US_ASCII))
                out.write("".toByteArray(Charsets.US_ASCII))
                out.write("Subtotal:                     $45.00\n".toByteArray(Charsets.US_ASCII))
                out.write("".toByteArray(Charsets.US_ASCII))
                out.write(byteArrayOf())
                out.write("TOTAL:                        $48.60\n".toByteArray(Charsets.US_ASCII))
                out.write(byteArrayOf())
            } else {
                out.write("Model: Brightwater NLS-PP310\n".toByteArray(Charsets.US_ASCII))
                out.write("Printhead: 203 DPI (8 dots/mm)\n".toByteArray(Charsets.US_ASCII))
                out.write("Width: 72mm Max (576 dots)\n".toByteArray(Charsets.US_ASCII))
                out.write("Active Emulation: ESC/POS\n".toByteArray(Charsets.US_ASCII))
                out.write("Feed Speed: 50 mm/s (Label/Rcpt)\n".toByteArray(Charsets.US_ASCII))
                out.write("Status: Normal / Ready\n".toByteArray(Charsets.US_ASCII))
                out.write("".toByteArray(Charsets.US_ASCII))
                out.write("Diagnostic Check Passed OK\n".toByteArray(Charsets.US_ASCII))
            }
            out.write(byteArrayOf())
            out.write("\n".toByteArray(Charsets.US_ASCII))
            out.write(byteArrayOf())
            out.write(byteArrayOf())
            out.write(byteArrayOf())
            // The barcode content follows the same sampleIndex choice as the title and is written
            // between the barcode command bytes and the closing zero byte below.
            val barcodeData = if (sampleIndex == 1) "" else "PP310-DIAG"
            out.write(byteArrayOf())
            out.write(barcodeData.toByteArray(Charsets.US_ASCII))
            // A zero byte ends the barcode data, so the data itself cannot contain a zero byte.
            out.write(byteArrayOf(0x00))
            out.write("\nBrightwater Devices Inc.\n".toByteArray(Charsets.US_ASCII))
            out.write(byteArrayOf())
            // toByteArray returns everything written, in order; nothing is sent to the printer
            // here.
            return out.toByteArray()
        }

        /**
         * Builds a CPCL label as text with CRLF line endings. The header declares 200 dpi in both
         * directions, a page height that depends on sampleIndex (480 dots for 1, 420 otherwise)
         * and one copy. PAGE-WIDTH 576 sets the printable width, positions are in dots from the
         * top-left corner, and the closing PRINT releases the job.
         */
        fun buildCpclSample(sampleIndex: Int = 1): ByteArray {
            val command = StringBuilder()
            val labelHeight = if (sampleIndex == 1) 480 else 420
            command.append("! 0 200 200 $labelHeight 1\r\n")
            command.append("PAGE-WIDTH 576\r\n")
            // The frame stays 10 dots inside the page on every side. The right edge is 566 = 576 -
            // 10 and the bottom is height - 10, which is 470 for sample 1 and 410 for sample 2.
            command.append("BOX 10 10 566 ${labelHeight - 10} 2\r\n")
            // CENTER stays in force until LEFT, so the centered TEXT lines carry x 0 and rely on
            // CENTER for placement.
            command.append("CENTER\r\n")
            command.append("TEXT 4 0 0 25 NLS PP-310\r\n")
            command.append("TEXT 7 0 0 75 Emulation: CPCL (${if (sampleIndex == 1) "Shipping Label" else "Shelf / Asset Tag"})\r\n")
            command.append("LEFT\r\n")
            command.append("LINE 20 115 556 115 2\r\n")
            if (sampleIndex == 1) {
                command.append("TEXT 7 0 25 130 TO: Brightwater Logistics Hub\r\n")
                command.append("TEXT 7 0 25 165 ADDR: 123 Science & Tech Park\r\n")
                command.append("TEXT 7 0 25 200 TRACKING: 5901234123457\r\n")
                // The Code 128 barcode sits at x 25, y 240 and is 60 dots high; it carries the
                // same number as the tracking line above it.
                command.append("BARCODE 128 1 1 60 25 240 5901234123457\r\n")
                command.append("BARCODE-TEXT 7 0 5\r\n")
                // The separator at y 345 lies below the barcode, which ends at y 300 (240 + 60).
                command.append("LINE 20 345 556 345 2\r\n")
                command.append("TEXT 7 0 25 360 Weight: 1.25 kg | 203 DPI | 72mm\r\n")
                command.append("CENTER\r\n")
                command.append("TEXT 7 0 0 410 Brightwater Devices Inc.\r\n")
            } else {
                command.append("TEXT 7 0 25 130 SKU: NLS-PP310-BT80\r\n")
                command.append("TEXT 7 0 25 165 DESC: 3-inch Portable Printer\r\n")
                command.append("TEXT 4 0 25 210 PRICE: $149.99\r\n")
                // The barcode for sample 2 is 50 dots high at y 265, so it ends at 315, above the
                // same separator at 345.
                command.append("BARCODE 128 1 1 50 25 265 NLS-PP310-BT80\r\n")
                command.append("BARCODE-TEXT 7 0 5\r\n")
                command.append("LINE 20 345 556 345 2\r\n")
                command.append("CENTER\r\n")
                command.append("TEXT 7 0 0 365 Verified Warehouse Inventory\r\n")
            }
            command.append("PRINT\r\n")
            return command.toString().toByteArray(Charsets.US_ASCII)
        }

        /**
         * Builds the BPLE label from CRLF-terminated commands; each A line places one text field
         * at a fixed x,y position, with its content in double quotes. sampleIndex chooses the
         * title text, and the resolution and emulation lines are the same for both samples.
         */
        fun buildBpleSample(sampleIndex: Int = 1): ByteArray {
            val command = StringBuilder("")
            command.append("" + (if (sampleIndex == 1) "BPLE (EPL2) Sample Label 1" else "BPLE (EPL2) Diagnostic Tag 2") + "\"\r\n")
            command.append("A50,165,0,2,1,1,N,\"Resolution: 203 DPI (8 dots/mm)\"\r\n")
            command.append("A50,205,0,2,1,1,N,\"Emulation: BPLE (Eltron EPL2)\"\r\n")
            command.append("" + (if (sampleIndex == 1) "" else "") + "\"\r\n")
            command.append("")
            return command.toString().toByteArray(Charsets.US_ASCII)
        }

        fun buildEscPosSelfTestCommand(): ByteArray {
            return byteArrayOf()
        }

        fun buildEscPosPatternTestCommand(): ByteArray {
            return byteArrayOf()
        }

        /**
         * Two CPCL utility lines sent as one buffer by PrintSelfCheckingPage when CPCL is active;
         * each line ends in its own CRLF, so the printer receives them as separate commands.
         */
        fun buildCpclSelfTestCommand(): ByteArray {
            return "! U1 PRN-CONFIG-LIST\r\n! U1 PRINT-CONFIG-LIST\r\n".toByteArray(Charsets.US_ASCII)
        }

        /**
         * Returns the buffers that cancelHexDumpMode writes one after another in list order. The
         * ESC/POS cancel byte and the ESC @ reset come first, then the utility lines that switch
         * hex dump and dump mode off, then a cancel. Because the entries are separate, a failed
         * write stops the sequence at that entry.
         */
        fun buildHexDumpCancelCommands(): List<ByteArray> {
            val hexDumpOff = "! U1 HEXDUMP OFF\r\n".toByteArray(Charsets.US_ASCII)
            val cpclSetHex = "! U1 setvar \"device.hexdump\" \"off\"\r\n".toByteArray(Charsets.US_ASCII)
            val cpclSetDump = "! U1 setvar \"device.dump_mode\" \"off\"\r\n".toByteArray(Charsets.US_ASCII)
            val zplCancel = "! U1 cancel\r\n".toByteArray(Charsets.US_ASCII)
            val extraCancel1 = "".toByteArray(Charsets.US_ASCII)
            val extraCancel2 = "".toByteArray(Charsets.US_ASCII)

            return listOf(
                byteArrayOf(0x18), // Single ESC/POS Cancel
                byteArrayOf(0x1B, 0x40), // Single ESC/POS Reset
                hexDumpOff, // HEXDUMP OFF
                cpclSetHex, // setvar device.hexdump
                cpclSetDump, // setvar device.dump_mode
                zplCancel, // ! U1 cancel
                extraCancel1,
                extraCancel2
            )
        }

        /**
         * Builds a TSPL label. Each TEXT line gives x, y, font name, rotation and the x and y
         * multipliers before the quoted content. The BARCODE line places a Code 128 symbol at
         * 50,260, 100 dots high, with readable text, and PRINT 1,1 prints one set of one copy.
         */
        fun buildBpltSample(sampleIndex: Int = 1): ByteArray {
            val command = StringBuilder("")
            command.append("TEXT 50,110,\"2\",0,1,1,\"${if (sampleIndex == 1) "" else "BPLT (TSPL2) Diagnostic Tag 2"}\"\r\n")
            command.append("TEXT 50,165,\"2\",0,1,1,\"Resolution: 203 DPI (8 dots/mm)\"\r\n")
            command.append("TEXT 50,205,\"2\",0,1,1,\"Emulation: BPLT (TSC TSPL2)\"\r\n")
            command.append("BARCODE 50,260,\"128\",100,1,0,2,4,\"${if (sampleIndex == 1) "" else ""}\"\r\n")
            command.append("PRINT 1,1\r\n")
            return command.toString().toByteArray(Charsets.US_ASCII)
        }
    }

    // External SDK components
    private val usbEnum = USBEnum(context?.applicationContext)
    /**
     * isConnectionAlive asks this object whether the USB printer is still attached; it takes no
     * part in sending data.
     */
    private val usbInterfaceImpl = UsbInterfaceImpl(context?.applicationContext)
    /**
     * Runs the network search for EnumDevice port types 2 and 4. It fills the caller's array
     * directly, and its return value is passed through unchanged.
     */
    private val netEnum = NETEnum()
    /**
     * Supplies the SDK's list of bonded Bluetooth devices, which enumBluetoothDevices merges with
     * Android's own list.
     */
    private val bluetoothEnum = BluetoothEnum()
    /**
     * The one native connection used for every write, read, timeout change and SDK drawing call.
     * Serial probing opens its own LabelPrinter objects, so this connection is not touched by it.
     */
    private val labelPrinter = LabelPrinter()

    // Active connection state
    var isConnected = false
        /**
         * Cleared whenever a write returns a negative result, a reopen fails or an exception
         * occurs. An offline status reply does not clear it; that only fails the current liveness
         * check.
         */
        private set
    /**
     * suChecked makes the fallback availability test run at most once per instance, and
     * suAvailable keeps its outcome for later calls to ensureSerialPortPermission.
     */
    private var suChecked = false
    private var suAvailable = false
    /**
     * Selects the status query, the reply parser and the sample builder. It starts as CPCL and can
     * differ from the native code nLang: printSample rebinds to BPLZ, while the raw sample writes
     * run under whatever code the connection was opened with.
     */
    var activeLanguage: PrinterLanguage = PrinterLanguage.CPCL
        private set

    // Native SDK language and last connection parameters
    private var nLang = PrinterLanguage.CPCL.sdkCode
    /**
     * With port type 4 and blank port info as defaults, reconnect and language rebinding do
     * nothing until ConnectPrinter stores real values.
     */
    private var lastNativePortType: Int = 4
    /**
     * Holds the port info as returned by normalizePortInfo. It is overwritten before the
     * connection attempt, so a failed ConnectPrinter still replaces the previous value.
     */
    private var lastNormalizedPortInfo: String = ""

    /**
     * Updates the active printing language.
     * If a printer is connected and the native language differs, the native connection
     * is closed and reopened with the new language; on failure the previous language is restored.
     */
    fun setActiveLanguage(lang: PrinterLanguage) {
        // activeLanguage changes at once, even if the rebinding below fails, so status queries and
        // sample routing follow the new language either way.
        activeLanguage = lang
        val targetNativeLang = when (lang) {
            // UNKNOWN keeps the current native code, so it never causes a reconnect.
            PrinterLanguage.UNKNOWN -> nLang
            else -> lang.sdkCode
        }

        // Nothing is reopened while disconnected, and nLang keeps its old value; ConnectPrinter
        // computes its own code on the next connect.
        if (targetNativeLang != nLang) {
            if (isConnected && lastNormalizedPortInfo.isNotBlank()) {
                try {
                    // The SDK connection is closed and reopened with the new code. If that fails,
                    // the old code is tried again, and only when that also fails is the connection
                    // marked lost. nLang changes only after a successful reopen, so it never holds
                    // a code that failed to open.
                    labelPrinter.Disconnect()
                    val ret = labelPrinter.ConnectPrinter(lastNativePortType, lastNormalizedPortInfo, targetNativeLang)
                    if (ret == 0) {
                        nLang = targetNativeLang
                    } else {
                        // rollback
                        if (labelPrinter.ConnectPrinter(lastNativePortType, lastNormalizedPortInfo, nLang) != 0) {
                            isConnected = false
                        }
                    }
                } catch (t: Throwable) {
                    // After an exception the native connection is in an unknown state, so it is
                    // treated as lost.
                    Log.w(TAG, "Failed to rebind native SDK language to $lang", t)
                    isConnected = false
                }
            }
        }
    }

    /**
     * Maps common language aliases after trimming and uppercasing; for example, " tspl2" becomes
     * BPLT. Unrecognized names, BPLA among them, select BPLZ here, whereas ConnectPrinter maps
     * BPLA to UNKNOWN.
     */
    fun setActiveLanguageByName(name: String) {
        val lang = when (name.uppercase().trim()) {
            "ZPL", "BPLZ" -> PrinterLanguage.BPLZ
            "EPL", "EPL2", "BPLE" -> PrinterLanguage.BPLE
            "TSPL", "TSPL2", "TSC", "BPLT" -> PrinterLanguage.BPLT
            "CPCL", "BPLC" -> PrinterLanguage.CPCL
            "ESC", "ESC/POS", "ESCPOS" -> PrinterLanguage.ESCPOS
            else -> PrinterLanguage.BPLZ // ZPL fallback
        }
        setActiveLanguage(lang)
    }

    /**
     * Scans and lists available printer devices for specified connection ports.
     */
    fun EnumDevice(portType: Int, deviceInfo: Array<String>, deviceInfoLen: Int): Int {
        // The bounds checked here also cap how many entries the serial, USB and Bluetooth scans
        // write. Example: a 10-slot array with deviceInfoLen 4 receives at most 4 names, in slots
        // 0 to 3, and that count is returned. Port types not listed below return -1.
        if (deviceInfo.isEmpty() || deviceInfoLen <= 0 || deviceInfoLen > deviceInfo.size) return -1
        return when (portType) {
            1 -> enumSerialDevices(deviceInfo, deviceInfoLen)
            3 -> enumUsbDevices(deviceInfo, deviceInfoLen)
            // The network search receives the whole array and does not use deviceInfoLen.
            2, 4 -> netEnum.NetsearchDevice(deviceInfo)
            7 -> enumBluetoothDevices(deviceInfo, deviceInfoLen)
            else -> -1
        }
    }

    /**
     * Makes a serial device node readable and writable in escalating steps: Java's permission
     * setters, then chmod 666 in a child process, then the fallback command if it is available.
     * Access is rechecked after each step, and the method stops as soon as it works. A missing
     * file returns at once, and every failure is logged and swallowed, so callers must test
     * canRead and canWrite themselves.
     */
    private fun ensureSerialPortPermission(path: String) {
        try {
            val file = File(path)
            if (!file.exists()) return
            if (file.canRead() && file.canWrite()) return

            try {
                // Passing false for ownerOnly asks for access for all users, not just the owner.
                // When that is not allowed, the setters return false instead of throwing.
                file.setReadable(true, false)
                file.setWritable(true, false)
            } catch (_: Throwable) {
                // Ignore
            }
            if (file.canRead() && file.canWrite()) return

            // Try silent chmod using a process
            runCatching {
                // Mode 666 grants read and write to owner, group and others. The process gets 200
                // ms and is killed if it is still running, so a stuck command cannot stall the
                // scan.
                val p = Runtime.getRuntime().exec(arrayOf("chmod", "666", file.absolutePath))
                p.waitFor(200, TimeUnit.MILLISECONDS)
                if (p.isAlive) p.destroyForcibly()
            }
            if (file.canRead() && file.canWrite()) return

            // Availability of the fallback command is checked only once
            if (!suChecked) {
                // The flag is set before the test, so a test that throws is still never retried,
                // and suAvailable stays false.
                suChecked = true
                runCatching {
                    val pCheck = Runtime.getRuntime().exec(arrayOf("", "", ""))
                    // waitFor returns false on timeout, and && then skips exitValue, which would
                    // throw for a process that is still running. Only a process that finished with
                    // exit code 0 counts.
                    suAvailable = pCheck.waitFor(200, TimeUnit.MILLISECONDS) && pCheck.exitValue() == 0
                    if (pCheck.isAlive) pCheck.destroyForcibly()
                }.getOrElse { suAvailable = false }
            }

            // Runs only when the one-time test passed. Its result is not checked here because the
            // caller tests canRead and canWrite again.
            if (suAvailable) {
                runCatching {
                    val suCmd = arrayOf("", "", "" + file.absolutePath)
                    val p = Runtime.getRuntime().exec(suCmd)
                    p.waitFor(200, TimeUnit.MILLISECONDS)
                    if (p.isAlive) p.destroyForcibly()
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to ensure permission for $path", e)
        }
    }

    /**
     * Tests whether a port answers like a printer. For each baud rate in turn, a separate
     * LabelPrinter opens "path|baud", the timeouts are cut to 80 ms, and up to four probes are
     * written, each followed by a 30 ms pause and a read. The first successful read with data
     * returns true, and the temporary connection is closed after every baud attempt. The result is
     * false when the file is missing or inaccessible, or when no rate gets a reply.
     */
    private fun probeSerialPrinter(portPath: String, baudRates: List<Int> = listOf(115200, 9600)): Boolean {
        val file = File(portPath)
        if (!file.exists() || !file.canRead() || !file.canWrite()) return false

        for (baud in baudRates) {
            val tempPrinter = LabelPrinter()
            try {
                // Connect with portType 1 (Serial)
                val portInfo = "$portPath|$baud"
                // The connection is opened with the BPLZ code, but the probes themselves are raw
                // writes and reads.
                val res = tempPrinter.ConnectPrinter(1, portInfo, PrinterLanguage.BPLZ.sdkCode) // Start with BPLZ
                if (res == 0) {
                    // Try to read printer ID/status
                    var success = false
                    try {
                        // Speed up SDK read timeout for serial probe
                        val probeTimeout = tempPrinter.TimeoutParams()
                        // These short timeouts keep a silent port cheap: each probe costs its 30
                        // ms pause plus the 80 ms read wait set here.
                        probeTimeout.read_timeout = 80
                        probeTimeout.write_timeout = 80
                        probeTimeout.wait_time_after_read = 10
                        probeTimeout.wait_time_after_write = 10
                        tempPrinter.SetPortTimeout(probeTimeout)

                        val buffer = ByteArray(128)
                        val lengthBuffer = intArrayOf(128)

                        // 1. First probe
                        val zplCmd = "".toByteArray(Charsets.US_ASCII)
                        tempPrinter.WritePort(zplCmd, zplCmd.size)
                        Thread.sleep(30)
                        // The length slot is reset to the full buffer size before each read,
                        // because an earlier read may have left a smaller count in it. A result of
                        // 0 with a positive count means bytes arrived.
                        lengthBuffer[0] = 128
                        if (tempPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                            success = true
                        }

                        if (!success) {
                            // 2. Second probe
                            tempPrinter.WritePort(byteArrayOf(), 3)
                            Thread.sleep(30)
                            lengthBuffer[0] = 128
                            if (tempPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                                success = true
                            }
                        }

                        if (!success) {
                            // 3. Third probe
                            tempPrinter.WritePort(byteArrayOf(), 5)
                            Thread.sleep(30)
                            lengthBuffer[0] = 128
                            if (tempPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                                success = true
                            }
                        }

                        if (!success) {
                            // 4. Fourth probe
                            val cpclCmd = "".toByteArray(Charsets.US_ASCII)
                            tempPrinter.WritePort(cpclCmd, cpclCmd.size)
                            Thread.sleep(30)
                            lengthBuffer[0] = 128
                            if (tempPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                                success = true
                            }
                        }
                    } catch (t: Throwable) {
                        // The port is closed before the exception is rethrown; the outer catch
                        // logs it and moves on to the next baud rate.
                        try { tempPrinter.Disconnect() } catch (_: Throwable) {}
                        throw t
                    }
                    // The port is also closed on the normal path, before the result is checked, so
                    // no temporary connection stays open between baud rates.
                    try { tempPrinter.Disconnect() } catch (_: Throwable) {}

                    if (success) {
                        return true
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Serial probe error on $portPath" + "" + "$baud baud", t)
            }
        }
        return false
    }

    /**
     * Collects candidate serial paths, keeps those that can be opened for reading and writing, and
     * writes them into deviceInfo. Candidates are the fixed paths that exist plus a /dev scan by
     * name prefix, and the LinkedHashSet drops duplicates while keeping first-seen order. Paths
     * with a known adapter prefix are accepted without probing, and the others must answer
     * probeSerialPrinter. Returns how many slots were filled; slots beyond that keep their old
     * contents.
     */
    private fun enumSerialDevices(deviceInfo: Array<String>, deviceInfoLen: Int): Int {
        val found = LinkedHashSet<String>()

        // 1. Check common/well-known hardware paths first
        val commonPorts = listOf(
            "", "", "",
            "", "", "",
            "", "", "",
            ""
        )
        for (p in commonPorts) {
            if (File(p).exists()) {
                found.add(p)
            }
        }

        // 2. Scan /dev directory for matching serial device names
        runCatching {
            // listFiles can return null on an I/O error. The safe call then skips the scan, and
            // the paths from the fixed list stay.
            val devDir = File("/dev")
            if (devDir.exists() && devDir.isDirectory) {
                devDir.listFiles()?.forEach { f ->
                    val name = f.name
                    if (name.startsWith("") || name.startsWith("")) {
                        found.add(f.absolutePath)
                    }
                }
            }
        }.onFailure {
            Log.w(TAG, "Error scanning /dev for serial devices", it)
        }

        // 3. Ensure permissions and probe ports that are not known serial adapters
        val activeDevices = mutableListOf<String>()
        for (path in found) {
            // Ensure 0666 read/write permissions or request them
            ensureSerialPortPermission(path)

            // Access is checked again after the permission attempt, and paths that are still
            // inaccessible are dropped without logging.
            val file = File(path)
            if (!file.canRead() || !file.canWrite()) {
                // Skip if permissions are still denied
                continue
            }

            // If it matches known serial paths, add it without hardware probing
            if (path.startsWith("/dev/ttyUSB") || path.startsWith("")) {
                activeDevices.add(path)
                continue
            }

            // Probe other ports for a printer response
            if (probeSerialPrinter(path)) {
                // Probing can take several round trips per baud rate, so it runs only for paths
                // not recognized by prefix.
                activeDevices.add(path)
            }
        }

        // 4. Sort the paths with USB serial adapters first
        val sortedPorts = activeDevices.distinct().sortedWith { p1, p2 ->
            val isUsb1 = p1.startsWith("/dev/ttyUSB")
            // Sort order: /dev/ttyUSB paths first, then one preferred path, then plain string
            // order for the rest.
            val isUsb2 = p2.startsWith("/dev/ttyUSB")
            if (isUsb1 && !isUsb2) return@sortedWith -1
            if (!isUsb1 && isUsb2) return@sortedWith 1

            if (p1 == "") return@sortedWith -1
            if (p2 == "") return@sortedWith 1

            p1.compareTo(p2)
        }

        // 5. Populate deviceInfo array
        val count = minOf(sortedPorts.size, deviceInfoLen)
        // count is the smaller of the number of paths and deviceInfoLen, so surplus paths are cut
        // from the end of the sorted list.
        for (i in 0 until count) {
            deviceInfo[i] = sortedPorts[i]
        }
        return count
    }

    private fun isUsbPrinter(device: UsbDevice): Boolean {
        return UsbInterfaceImpl.isPrinterDevice(device)
    }

    /**
     * Merges two USB sources in order: names reported by the SDK enumerator, then UsbManager
     * devices that UsbInterfaceImpl accepts as printers. Duplicates are skipped by exact string
     * match, and either source can fail without stopping the other. The result is cut to
     * deviceInfoLen, and the number of entries written is returned.
     */
    private fun enumUsbDevices(deviceInfo: Array<String>, deviceInfoLen: Int): Int {
        val found = mutableListOf<String>()

        // 1. Query using the SDK USBEnum
        runCatching {
            // The scratch array has deviceInfoLen slots, so the SDK can report at most that many
            // lines. All slots are scanned afterwards, not only the first nativeCount, and blank
            // ones are skipped.
            val nativeInfo = Array(deviceInfoLen) { "" }
            val nativeCount = usbEnum.USBClassDevice(nativeInfo)
            if (nativeCount > 0) {
                for (i in 0 until deviceInfoLen) {
                    val line = nativeInfo[i]
                    if (line.isNotBlank()) {
                        // One line can hold several tokens, and each trimmed, non-blank token
                        // becomes its own entry.
                        line.split(*charArrayOf()).map { it.trim() }.filter { it.isNotBlank() }.forEach {
                            if (!found.contains(it)) found.add(it)
                        }
                    }
                }
            }
        }.onFailure {
            Log.w(TAG, "USBEnum scan error", it)
        }

        // 2. Query using Android UsbManager
        runCatching {
            // Without a context this step finds nothing.
            val usbManager = context?.getSystemService(Context.USB_SERVICE) as? UsbManager
            usbManager?.deviceList?.values?.forEach { device ->
                if (isUsbPrinter(device)) {
                    // The label is the product name if there is one, otherwise the device node
                    // name, otherwise a fallback built from the decimal vendor and product ids,
                    // for example "USB Printer (1234:5678)".
                    val name = (device.productName?.takeIf { it.isNotBlank() }
                        ?: device.deviceName?.takeIf { it.isNotBlank() }
                        ?: "USB Printer (${device.vendorId}:${device.productId})")
                    if (!found.contains(name)) {
                        found.add(name)
                    }
                }
            }
        }.onFailure {
            Log.w(TAG, "UsbManager scan error", it)
        }

        val count = minOf(found.size, deviceInfoLen)
        for (i in 0 until count) {
            deviceInfo[i] = found[i]
        }
        return count
    }

    /**
     * Active Bluetooth printer liveness probe.
     * If this device is the current connection, [isConnectionAlive] is used instead.
     * Otherwise a short-lived RFCOMM connection is opened, a status probe is written and a reply is awaited for up to 350 ms.
     * Returns true if the reply reports an online status or if no reply arrives in that window.
     * Returns false if the connection fails, [timeoutMs] elapses, or the reply reports an error status.
     */
    fun probeBluetoothPrinter(mac: String, timeoutMs: Long = 1500): Boolean {
        // Accepts the "name|address" form and a trailing "@..." suffix: the address is the text
        // after the last bar, cut at the first @. Example: "Label|00:11:22:33:44:55@x" gives
        // "00:11:22:33:44:55".
        val cleanMac = if (mac.contains('|')) {
            mac.substringAfterLast('|').substringBefore('@').trim()
        } else {
            mac.substringBefore('@').trim()
        }
        // checkBluetoothAddress requires six colon-separated hex pairs in upper case, so a
        // lower-case address returns false here.
        if (!BluetoothAdapter.checkBluetoothAddress(cleanMac)) return false
        
        // When this address is the open connection, no second RFCOMM socket is opened; the
        // existing link is checked with a 300 ms timeout instead.
        if (isConnected && lastNativePortType == 7 && lastNormalizedPortInfo.contains(cleanMac)) {
            return isConnectionAlive(300)
        }
        
        val btManager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // Without a context the default adapter is used. A missing or switched-off adapter means
        // the printer is reported unreachable.
        val adapter = btManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) return false
        
        return try {
            val device: BluetoothDevice? = adapter.getRemoteDevice(cleanMac)
            if (device == null) return false
            
            val uuid = UUID.fromString("")
            val socket: BluetoothSocket? = runCatching {
                device.createRfcommSocketToServiceRecord(uuid)
            }.getOrElse {
                Log.w(TAG, "Failed to create RFCOMM socket for probe: $cleanMac", it)
                // This return exits probeBluetoothPrinter itself, because runCatching and
                // getOrElse are inline.
                return false
            }
            if (socket == null) return false
            
            // connect and the reads block, so they run on a worker thread, and the caller waits at
            // most timeoutMs for the result.
            val executor = Executors.newSingleThreadExecutor()
            val future = executor.submit(Callable {
                var isAlive = false
                try {
                    runCatching {
                        // Any ongoing discovery is stopped first, because a running scan slows
                        // down connection setup.
                        if (adapter.isDiscovering) adapter.cancelDiscovery()
                    }
                    socket.connect()
                    
                    val out = socket.outputStream
                    val input = socket.inputStream
                    
                    // Write status probe
                    out.write(byteArrayOf())
                    out.flush()
                    
                    val buffer = ByteArray(16)
                    var readLen = 0
                    // From this start time, available() is polled every 25 ms instead of a
                    // blocking read, until a byte arrives or 350 ms pass. With the default
                    // timeoutMs of 1500, this window fits inside the outer limit.
                    val startTime = System.currentTimeMillis()
                    // Poll input for up to 350ms
                    while (System.currentTimeMillis() - startTime < 350 && readLen == 0) {
                        if (input.available() > 0) {
                            readLen = input.read(buffer)
                            // continue goes back to the loop test, and a positive readLen ends the
                            // loop.
                            continue
                        }
                        Thread.sleep(25)
                    }
                    
                    if (readLen > 0) {
                        // Only the first reply byte is judged, as an ESC/POS status byte: 0x12
                        // means online, and 0x1A, with bit 0x08 set, means not.
                        val b = buffer[0].toInt() and 0xFF
                        isAlive = parsePrinterOnlineStatus(escPosStatusByte = b)
                    } else {
                        // Connection open and write completed, but no reply
                        isAlive = true
                    }
                } catch (e: Throwable) {
                    isAlive = false
                } finally {
                    // The socket is closed on every outcome, so no RFCOMM connection stays open
                    // after the probe.
                    runCatching { socket.close() }
                }
                isAlive
            })
            
            try {
                try {
                    // get returns the worker's verdict. A timeout, an interrupt or a worker
                    // exception lands in the catch: the task is cancelled with interruption and
                    // the socket closed, which unblocks a connect or read that ignores interrupts,
                    // and the probe reports false.
                    future.get(timeoutMs, TimeUnit.MILLISECONDS)
                } catch (t: Throwable) {
                    future.cancel(true)
                    runCatching { socket.close() } // Break blocking I/O connection
                    false
                }
            } finally {
                // shutdownNow interrupts the worker if it is still running and lets the executor's
                // single thread end.
                executor.shutdownNow()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Error probing Bluetooth printer $mac", t)
            false
        }
    }

    /**
     * Merges bonded devices from the SDK enumerator and from Android's adapter (as
     * "name|address"), drops entries without a usable address, puts likely printers first and
     * writes at most deviceInfoLen entries. Only bonded devices are listed; no discovery is
     * started.
     */
    private fun enumBluetoothDevices(deviceInfo: Array<String>, deviceInfoLen: Int): Int {
        val found = mutableListOf<String>()

        // 1. Query using the SDK BluetoothEnum
        runCatching {
            val nativeInfo = Array(deviceInfoLen) { "" }
            val nativeCount = bluetoothEnum.getBondedDevices(nativeInfo)
            if (nativeCount > 0) {
                for (i in 0 until deviceInfoLen) {
                    val line = nativeInfo[i]
                    if (line.isNotBlank()) {
                        line.split(*charArrayOf()).map { it.trim() }.filter { it.isNotBlank() }.forEach {
                            if (!found.contains(it)) found.add(it)
                        }
                    }
                }
            }
        }.onFailure {
            Log.w(TAG, "BluetoothEnum scan error", it)
        }

        // 2. Query using direct Android BluetoothAdapter bonded devices
        runCatching {
            val btManager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val btAdapter = btManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
            if (btAdapter != null && btAdapter.isEnabled) {
                // Reading a device name can throw a SecurityException when the Bluetooth
                // permission is missing; the placeholder name keeps such a device in the list.
                btAdapter.bondedDevices?.forEach { bt ->
                    val name = runCatching { bt.name?.takeIf { it.isNotBlank() } ?: "BT Printer" }.getOrDefault("BT Printer")
                    // A device whose address cannot be read is skipped entirely.
                    val mac = runCatching { bt.address?.takeIf { it.isNotBlank() } }.getOrNull() ?: return@forEach
                    val entry = "$name|$mac"
                    if (!found.contains(entry)) {
                        found.add(entry)
                    }
                }
            }
        }.onFailure {
            Log.w(TAG, "Bluetooth direct adapter query error", it)
        }

        // Keep only entries whose address part looks like a MAC address.
        val filtered = found.filter { entry ->
            val mac = entry.substringAfterLast('|').substringBefore('@').trim()
            // The address is taken the same way probeBluetoothPrinter does it: after the last bar
            // and before the first @. Entries without a bar use the whole entry.
            if (mac.isBlank()) return@filter false
            // A colon alone also passes, so looser forms such as lower-case addresses survive this
            // filter even though checkBluetoothAddress rejects them.
            BluetoothAdapter.checkBluetoothAddress(mac) || mac.contains(":") 
        }

        // Sort to place likely printer devices first
        val sorted = filtered.sortedWith { p1, p2 ->
            val name1 = p1.substringBefore('|')
            // sortedWith is stable, so returning 0 keeps the merged order, both within the printer
            // group and within the rest.
            val name2 = p2.substringBefore('|')
            val isPrinter1 = isPrinterDeviceName(name1)
            val isPrinter2 = isPrinterDeviceName(name2)

            if (isPrinter1 && !isPrinter2) return@sortedWith -1
            if (!isPrinter1 && isPrinter2) return@sortedWith 1
            0 // preserve order
        }

        val count = minOf(sorted.size, deviceInfoLen)
        for (i in 0 until count) {
            deviceInfo[i] = sorted[i]
        }
        return count
    }

    /**
     * Connects to the device using portType: 1=Serial, 3=USB, 4=Net, 7=Bluetooth.
     * The port info is normalized before it is passed to the native SDK.
     * language names such as "BPLZ" (ZPL), "CPCL", "ESCPOS", "BPLT" (TSPL) select the active language.
     * The last port parameters are stored for [reconnect].
     */
    fun ConnectPrinter(portType: Int, portInfo: String, language: String): Int {
        // Example: port type 7 with " Label | 00:11:22:33:44:55 @1" becomes
        // "Label|00:11:22:33:44:55", and the address is extracted again below.
        val normalizedPortInfo = normalizePortInfo(portType, portInfo)
        val actualPortType = toNativePortType(portType)
        // Only types 1, 3, 4 and 7 get through, so network search type 2 from EnumDevice cannot be
        // used to connect. USB info is never blank at this point, because empty input was turned
        // into "-1".
        if (actualPortType !in setOf(1, 3, 4, 7) || normalizedPortInfo.isBlank()) {
            return -1
        }

        // If already connected, disconnect first
        if (isConnected) {
            // The old connection is dropped before anything else. From here on the object counts
            // as disconnected, even if a later step fails.
            try { labelPrinter.Disconnect() } catch (_: Throwable) {}
            isConnected = false
        }

        // Remember connection parameters for reconnect()
        lastNativePortType = actualPortType
        lastNormalizedPortInfo = normalizedPortInfo

        // Permission check & request if missing on serial ports
        if (actualPortType == 1) {
            // The device path is the part before the first bar, for example "/dev/ttyS1" from
            // "/dev/ttyS1|9600". -2 is returned only when the file exists but stays inaccessible;
            // a missing file is left for the SDK to reject.
            val targetPath = normalizedPortInfo.substringBefore('|').trim()
            ensureSerialPortPermission(targetPath)
            val f = File(targetPath)
            if (f.exists() && (!f.canRead() || !f.canWrite())) {
                Log.e(TAG, "Permission denied for serial port: $targetPath (lacks read/write rights)")
                return -2 // Custom code for permission denied / access fail
            }
        }

        if (actualPortType == 7) {
            // The stored Bluetooth info can be "name|address", so the address is the part after
            // the last bar.
            val macAddress = if (normalizedPortInfo.contains('|')) {
                normalizedPortInfo.substringAfterLast('|').trim()
            } else {
                normalizedPortInfo.trim()
            }
            if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                Log.e(TAG, "Invalid Bluetooth MAC address: $macAddress")
                return -1
            }
        }

        // When the port info matches and no explicit language is given,
        // a fixed language name is substituted.
        var languageName = language
        // Both the normalized and the raw port info are searched, so a hint that normalizing
        // removed still counts. Matching ignores case.
        if ((normalizedPortInfo.contains("", ignoreCase = true) || normalizedPortInfo.contains("", ignoreCase = true) ||
                portInfo.contains("", ignoreCase = true) || portInfo.contains("", ignoreCase = true)) &&
            (languageName.isBlank() || languageName.equals("", ignoreCase = true) || languageName.equals("", ignoreCase = true))
        ) {
            languageName = ""
        }

        // Map the language name to the active language
        activeLanguage = when (languageName.uppercase().trim()) {
            "BPLZ", "ZPL" -> PrinterLanguage.BPLZ
            "BPLE", "EPL", "EPL2" -> PrinterLanguage.BPLE
            "BPLT", "TSPL", "TSPL2", "TSC" -> PrinterLanguage.BPLT
            "CPCL", "BPLC" -> PrinterLanguage.CPCL
            "ESCPOS", "ESC", "ESC/POS" -> PrinterLanguage.ESCPOS
            "BPLA" -> PrinterLanguage.UNKNOWN
            else -> PrinterLanguage.BPLZ // Default to BPLZ
        }

        // Native connection language mappings (unmatched names map to BPLZ)
        nLang = when (languageName.uppercase().trim()) {
            "", "", "", "", "ESCPOS" -> PrinterLanguage.ESCPOS.sdkCode
            "", "", "BPLE" -> PrinterLanguage.BPLE.sdkCode
            "", "", "", "" -> PrinterLanguage.BPLT.sdkCode
            "BPLA" -> 6
            else -> PrinterLanguage.BPLZ.sdkCode
        }

        // activeLanguage and nLang are already set at this point, so a failed connect still leaves
        // them changed. Any non-zero SDK result is passed back unchanged; only 0 marks the object
        // connected.
        return try {
            val result = labelPrinter.ConnectPrinter(actualPortType, normalizedPortInfo, nLang)
            isConnected = (result == 0)
            result
        } catch (t: Throwable) {
            isConnected = false
            Log.e(TAG, "ConnectPrinter failed for type=$actualPortType port=$normalizedPortInfo", t)
            -1
        }
    }

    /**
     * Sends a sequence of raw cancel and reset commands to take the printer out of hex dump mode,
     * then discards any pending input.
     * Returns 0 on success, -1 on error.
     */
    fun cancelHexDumpMode(): Int {
        // Each buffer is written in list order. The first negative result aborts with the
        // connection marked lost, and the later commands are not sent.
        if (!isConnected) return -1
        return try {
            val cancelCommands = buildHexDumpCancelCommands()
            for (cmd in cancelCommands) {
                val res = labelPrinter.WritePort(cmd, cmd.size)
                if (res < 0) {
                    isConnected = false
                    return -1
                }
            }
            
            try {
                // Gives the printer 60 ms to react before the input is drained, so replies to the
                // cancel commands are not read later as answers to status probes.
                Thread.sleep(60)
            } catch (_: InterruptedException) {}
            // Any echo or reply produced by the commands is discarded, up to five reads.
            flushReadBuffer()
            0
        } catch (t: Throwable) {
            Log.w(TAG, "Error cancelling HexDump mode", t)
            isConnected = false
            -1
        }
    }

    /**
     * Retrieves the latest native SDK error code.
     */
    fun lastErrorCode(): Int = labelPrinter.errorNo

    /**
     * Normalizes port identifier strings before handing them to the native SDK.
     * Helps handle dirty inputs for serial, net, usb, and bluetooth devices.
     */
    fun normalizePortInfo(portType: Int, portInfo: String): String {
        // Trimming first makes input of only whitespace count as empty.
        val normalized = portInfo.trim()
        if (normalized.isEmpty()) {
            // USB falls back to "-1", which is still passed to the SDK. Every other type gets an
            // empty string, which ConnectPrinter rejects.
            return if (portType == 3) "-1" else ""
        }
        return when (portType) {
            3 -> {
                // USB keeps only the part before the first @ and then before the first bar; for
                // example, "usb0@x|y" becomes "usb0".
                val mapped = normalized.substringBefore('@').substringBefore('|').trim()
                if (mapped.isEmpty() || mapped == "" || mapped == "") "-1" else mapped
            }
            7 -> {
                // Bluetooth drops everything from the first @ on, then trims the name and the
                // address around the last bar and joins them without spaces. An empty name leaves
                // only the address, so "|00:11:22:33:44:55" becomes "00:11:22:33:44:55".
                val beforeAt = normalized.substringBefore('@').trim()
                var macPart = if (beforeAt.contains('|')) {
                    beforeAt.substringAfterLast('|').trim()
                } else {
                    beforeAt
                }
                if (beforeAt.contains('|')) {
                    val namePart = beforeAt.substringBeforeLast('|').trim()
                    if (namePart.isNotEmpty()) {
                        macPart = "$namePart|$macPart"
                    }
                }
                macPart
            }
            1 -> {
                // Commas are accepted as separators by turning them into bars before the split,
                // and blank segments are discarded.
                val replacedComma = normalized.replace(',', '|')
                val segments = replacedComma.split(Regex("")).filter { it.isNotBlank() }
                if (segments.isEmpty()) return ""

                val path = segments[0].trim()
                // Prefix paths that are not absolute
                val formattedPath = if (path.startsWith("/") || path.startsWith("", ignoreCase = true) || path.startsWith("\\\\")) {
                    path
                } else {
                    "" + path
                }

                // Find baudrate (numeric)
                val baudStr = segments.getOrNull(1)?.takeIf { it.all { c -> c.isDigit() } }?.trim() ?: ""
                // Find databits (numeric)
                val dataStr = segments.getOrNull(2)?.takeIf { it.all { c -> c.isDigit() } }?.trim()

                if (dataStr != null) {
                    "$formattedPath|$baudStr|$dataStr"
                } else {
                    "$formattedPath|$baudStr"
                }
            }
            4 -> {
                // Network keeps only the host: the part before the @, then the part after the last
                // bar, then the part before the first colon. For example, "Office|host:9100"
                // becomes "host".
                var beforeAt = normalized.substringBefore('@').trim()
                if (beforeAt.contains('|')) {
                    beforeAt = beforeAt.substringAfterLast('|').trim()
                }
                if (beforeAt.contains(':')) {
                    beforeAt.substringBefore(':').trim()
                } else {
                    beforeAt
                }
            }
            else -> normalized
        }
    }

    /**
     * Disconnects the printer.
     */
    fun Disconnect(): Int {
        // The flag is cleared whatever the SDK returns, but if Disconnect throws, the flag keeps
        // its previous value.
        val res = labelPrinter.Disconnect()
        isConnected = false
        return res
    }

    /**
     * Verifies if the physical printer connection is still active and responding.
     * Performs checks in sequence:
     * 1. Hardware/OS checks; for USB a present printer device is sufficient.
     * 2. Native SDK verification (ReadPort/WritePort status command with strict timeout).
     * Returns true only if the checks pass and the printer reports an online status.
     */
    fun isConnectionAlive(timeoutMs: Int = 300): Boolean {
        // An object that is not connected is never probed.
        if (!isConnected) return false
        
        // 1. Physical connectivity check
        try {
            // For USB the attachment check is enough. A printer reported by the SDK or found in
            // UsbManager returns true at once, without a firmware query, and absence marks the
            // connection lost. USB reaches step 2 only if this block throws.
            if (lastNativePortType == 3) { // USB Check
                if (usbInterfaceImpl.isDeviceConnected()) {
                    // USB interface reports the device as attached
                    return true
                } else {
                    // Fallback OS registry check
                    val usbManager = context?.getSystemService(Context.USB_SERVICE) as? UsbManager
                    val hasDevice = usbManager?.deviceList?.values?.any { isUsbPrinter(it) } ?: false
                    if (hasDevice) return true
                    Log.w(TAG, "USB printer not found in UsbManager deviceList")
                    isConnected = false
                    return false
                }
            } else if (lastNativePortType == 7) { // Bluetooth Check
                // Bluetooth only checks the local adapter here; the status query below finds out
                // whether the printer answers.
                val btManager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                val btAdapter = btManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
                if (btAdapter == null || !btAdapter.isEnabled) {
                    Log.w(TAG, "Bluetooth adapter is disabled or unavailable")
                    isConnected = false
                    return false
                }
            } else if (lastNativePortType == 1) { // Serial check
                // Serial requires the device node to still exist and be writable. Network
                // connections have no physical check and go straight to step 2.
                val path = lastNormalizedPortInfo.substringBefore('|').trim()
                val file = File(path)
                if (!file.exists() || !file.canWrite()) {
                    Log.w(TAG, "Serial port $path is missing or unwriteable")
                    isConnected = false
                    return false
                }
            }
        } catch (e: Throwable) {
            // Errors in this step are only logged, and the firmware query still decides.
            Log.w(TAG, "Physical connection verification check error", e)
        }

        // 2. Firmware responsiveness check
        var origTimeout: LabelPrinter.TimeoutParams? = null
        try {
            // The current timeouts are saved so that the finally block can put them back. If they
            // cannot be read or set, the link counts as dead.
            origTimeout = labelPrinter.GetPortTimeout()
            
            // Set shorter timeout to perform snappy status poll
            val shortTimeout = labelPrinter.TimeoutParams()
            // Example: with timeoutMs 400, the value the print methods pass, both the read and the
            // write timeout become 400.
            shortTimeout.read_timeout = timeoutMs
            shortTimeout.write_timeout = timeoutMs
            shortTimeout.wait_time_after_read = 10
            shortTimeout.wait_time_after_write = 10
            labelPrinter.SetPortTimeout(shortTimeout)
        } catch (e: Throwable) {
            Log.w(TAG, "Exception checking printer connection liveness", e)
            isConnected = false
            return false
        }

        var alive = true
        try {
            try {
                // Command to probe status depending on active language
                val queryCmd = when (activeLanguage) {
                    PrinterLanguage.ESCPOS -> byteArrayOf()
                    PrinterLanguage.BPLE -> "".toByteArray(Charsets.US_ASCII)
                    PrinterLanguage.BPLT -> byteArrayOf()
                    PrinterLanguage.BPLZ -> "".toByteArray(Charsets.US_ASCII)
                    PrinterLanguage.CPCL -> "! U1 STATUS\r\n".toByteArray(Charsets.US_ASCII)
                    PrinterLanguage.UNKNOWN -> byteArrayOf()
                }

                val writeRet = labelPrinter.WritePort(queryCmd, queryCmd.size)
                // A failed write means the link itself is gone, so the connection is marked lost.
                if (writeRet < 0) {
                    Log.w(TAG, "WritePort failed during connection alive check (res=$writeRet)")
                    isConnected = false
                    alive = false
                } else {
                    // Read the answer buffer
                    val buffer = ByteArray(64)
                    val readLen = intArrayOf(64)
                    val readRet = labelPrinter.ReadPort(buffer, readLen)

                    // The reply is judged by the parser for the active language. An offline or
                    // error status only fails this check and leaves isConnected true, so the print
                    // methods refuse with -3 but no reconnect is needed.
                    if (readRet == 0 && readLen[0] > 0) {
                        // Parse the reported status to verify printer readiness across protocol languages
                        val isOnline = when (activeLanguage) {
                            PrinterLanguage.ESCPOS -> {
                                val b = buffer[0].toInt() and 0xFF
                                // Both forms are passed. The raw bytes are examined first, and the
                                // first byte is the fallback when the reply is longer than one
                                // byte and is not a six-byte frame.
                                parsePrinterOnlineStatus(escPosStatusByte = b, rawBytes = buffer.copyOf(readLen[0]))
                            }
                            PrinterLanguage.BPLT -> {
                                // BPLT replies are kept as raw bytes so that the six-byte status
                                // frame can be decoded.
                                parsePrinterOnlineStatus(rawBytes = buffer.copyOf(readLen[0]))
                            }
                            PrinterLanguage.BPLZ, PrinterLanguage.BPLE, PrinterLanguage.CPCL -> {
                                // Replies in the text-based languages are decoded as US-ASCII and
                                // checked for keywords and status fields.
                                val respStr = String(buffer, 0, readLen[0], Charsets.US_ASCII)
                                parsePrinterOnlineStatus(textResponse = respStr)
                            }
                            else -> true
                        }

                        if (!isOnline) {
                            Log.w(TAG, "Printer responded with offline or error status flag")
                            alive = false
                        }
                    } else if (lastNativePortType != 3) {
                        Log.w(TAG, "ReadPort timeout/empty during connection alive check (res=$readRet, len=${readLen[0]}) - portType=$lastNativePortType")
                        isConnected = false
                        alive = false
                    }
                }
            } finally {
                // The original timeouts are restored on every path, exceptions included, so later
                // prints use the normal timeouts.
                origTimeout?.let { labelPrinter.SetPortTimeout(it) }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Exception checking printer connection liveness", e)
            isConnected = false
            return false
        }

        // Also true when a USB read returned nothing, or when the language is UNKNOWN and any
        // reply arrived.
        return alive
    }

    /**
     * Reconnects to the previously used port with the active language.
     * Returns true if the new connection succeeded.
     */
    fun reconnect(): Boolean {
        // Requires a port stored by an earlier ConnectPrinter call.
        if (lastNormalizedPortInfo.isBlank() || lastNativePortType !in setOf(1, 3, 4, 7)) return false
        // activeLanguage is passed back as its displayName and mapped again by ConnectPrinter,
        // where unknown names become BPLZ. The stored port info is already normalized and goes
        // through normalizing once more.
        return try {
            // Disconnect before reconnecting
            Disconnect()
            
            // Re-establish the connection with matching port and language
            ConnectPrinter(lastNativePortType, lastNormalizedPortInfo, activeLanguage.displayName) == 0
        } catch (t: Throwable) {
            Log.e(TAG, "Reconnect attempt failed", t)
            isConnected = false
            false
        }
    }

    /**
     * Marks the printer as disconnected and closes the native connection, ignoring errors.
     */
    fun markDisconnected() {
        // The flag is cleared first, so the object counts as disconnected even if the native call
        // throws.
        isConnected = false
        try {
            labelPrinter.Disconnect()
        } catch (_: Throwable) {
        }
    }

    /** Queries printer status. */
    fun GetStatus(): LabelPrinter.PrinterStatus = labelPrinter.GetStatus()

    /**
     * Silently reads and discards leftover bytes in the port input buffer.
     * Reads at most 5 times to prevent infinite loops.
     */
    private fun flushReadBuffer() {
        // Stops at the first empty or failed read, or after five reads with data, so a printer
        // that keeps sending cannot hold it forever. Errors are swallowed by runCatching.
        runCatching {
            val buffer = ByteArray(128)
            val lengthBuffer = intArrayOf(128)
            var readCount = 0
            while (readCount < 5) {
                // Read with the current port timeout
                val res = labelPrinter.ReadPort(buffer, lengthBuffer)
                if (res == 0 && lengthBuffer[0] > 0) {
                    lengthBuffer[0] = 128 // Reset for next read
                    readCount++
                } else {
                    break
                }
            }
        }
    }

    /**
     * Actively detects the printer's emulation language by sending probes and parsing the replies.
     * Temporarily applies [timeoutMs] as the port timeout.
     * Returns the discovered [PrinterLanguage].
     */
    fun detectPrinterLanguage(timeoutMs: Int = 400): PrinterLanguage {
        // Detection writes probes to the live connection, so an open one is required.
        if (!isConnected) return PrinterLanguage.UNKNOWN
        
        // A port-info hint switches to a short three-probe sequence that ends in ESCPOS instead of
        // UNKNOWN.
        val matchesPortHint = lastNormalizedPortInfo.contains("", ignoreCase = true) ||
            lastNormalizedPortInfo.contains("", ignoreCase = true)
        var origTimeout: LabelPrinter.TimeoutParams? = null
        try {
            // The probe timeouts replace the current ones and are restored in the finally block.
            // If they cannot be set, detection gives up.
            origTimeout = labelPrinter.GetPortTimeout()
            val detectTimeout = labelPrinter.TimeoutParams()
            detectTimeout.read_timeout = timeoutMs
            detectTimeout.write_timeout = timeoutMs
            detectTimeout.wait_time_after_read = 10
            detectTimeout.wait_time_after_write = 10
            labelPrinter.SetPortTimeout(detectTimeout)
        } catch (e: Throwable) {
            Log.e(TAG, "Language detection error", e)
            return PrinterLanguage.UNKNOWN
        }

        try {
            try {
                val buffer = ByteArray(256)
                val lengthBuffer = intArrayOf(256)

                // 0. Flush artifacts from previous failed/timed out probes before starting fresh
                flushReadBuffer()

                // For hinted ports the order is the ESC/POS status byte, then CPCL getvar, then
                // CPCL status. The two CPCL probes accept any language the parser recognizes.
                if (matchesPortHint) {
                    // PP-310 probe sequence
                    // Probe 1: ESC/POS status request
                    if (labelPrinter.WritePort(byteArrayOf(), 3) >= 0) {
                        // The pause gives the printer time to answer before the read.
                        Thread.sleep(60)
                        lengthBuffer[0] = 256
                        if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                            val status = buffer[0].toInt() and 0xFF
                            val parsedLang = parseLanguageResponse(escPosStatusByte = status)
                            if (parsedLang == PrinterLanguage.ESCPOS) {
                                Log.i(TAG, "" + Integer.toHexString(status) + ")")
                                // setActiveLanguage can close and reopen the native connection
                                // with the detected code.
                                setActiveLanguage(parsedLang)
                                return parsedLang
                            }
                        }
                    }

                    // Flush again to remove leftover bytes before next probe
                    flushReadBuffer()

                    // Probe 2: CPCL getvar device.languages
                    val cpclGetVarCmd = "! U1 getvar \"device.languages\"\r\n".toByteArray(Charsets.US_ASCII)
                    if (labelPrinter.WritePort(cpclGetVarCmd, cpclGetVarCmd.size) >= 0) {
                        Thread.sleep(80)
                        lengthBuffer[0] = 256
                        if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                            val respStr = String(buffer, 0, lengthBuffer[0], Charsets.US_ASCII)
                            val parsedLang = parseLanguageResponse(textResponse = respStr)
                            if (parsedLang != PrinterLanguage.UNKNOWN) {
                                Log.i(TAG, "Detected $parsedLang on PP-310 via CPCL getvar ($respStr)")
                                setActiveLanguage(parsedLang)
                                return parsedLang
                            }
                        }
                    }

                    // Flush again to remove leftover bytes before next probe
                    flushReadBuffer()

                    // Probe 3: CPCL status query
                    val statusCmd = "! U1 STATUS\r\n".toByteArray(Charsets.US_ASCII)
                    if (labelPrinter.WritePort(statusCmd, statusCmd.size) >= 0) {
                        Thread.sleep(80)
                        lengthBuffer[0] = 256
                        if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                            val respStr = String(buffer, 0, lengthBuffer[0], Charsets.US_ASCII)
                            val parsedLang = parseLanguageResponse(textResponse = respStr)
                            if (parsedLang != PrinterLanguage.UNKNOWN) {
                                Log.i(TAG, "Detected $parsedLang on PP-310 via CPCL STATUS ($respStr)")
                                setActiveLanguage(parsedLang)
                                return parsedLang
                            }
                        }
                    }

                    // Fallback for PP-310 when no probe answered
                    Log.i(TAG, "PP-310 status probes returned no telemetry; defaulting to ESC/POS")
                    // When no hinted probe gets a usable reply, ESCPOS is assumed and bound
                    // instead of returning UNKNOWN.
                    setActiveLanguage(PrinterLanguage.ESCPOS)
                    return PrinterLanguage.ESCPOS
                }

                // ZPL / BPLZ
                val bplzStatusCmd = "".toByteArray(Charsets.US_ASCII)
                if (labelPrinter.WritePort(bplzStatusCmd, bplzStatusCmd.size) >= 0) {
                    Thread.sleep(80)
                    lengthBuffer[0] = 256
                    if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                        val respStr = String(buffer, 0, lengthBuffer[0], Charsets.US_ASCII)
                        val parsedLang = parseLanguageResponse(textResponse = respStr)
                        if (parsedLang == PrinterLanguage.BPLZ) {
                            Log.i(TAG, "Detected BPLZ via ~HS: $respStr")
                            setActiveLanguage(parsedLang)
                            return parsedLang
                        }
                    }
                }

                // Flush again to remove leftover bytes before next probe
                flushReadBuffer()

                // BPLE
                val bpleStatusCmd = "".toByteArray(Charsets.US_ASCII)
                if (labelPrinter.WritePort(bpleStatusCmd, bpleStatusCmd.size) >= 0) {
                    Thread.sleep(80)
                    lengthBuffer[0] = 256
                    if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                        val respStr = String(buffer, 0, lengthBuffer[0], Charsets.US_ASCII)
                        val parsedLang = parseLanguageResponse(textResponse = respStr)
                        if (parsedLang == PrinterLanguage.BPLE) {
                            Log.i(TAG, "Detected BPLE via ^ee: $respStr")
                            setActiveLanguage(parsedLang)
                            return parsedLang
                        }
                    }
                }

                // Flush again to remove leftover bytes before TSPL
                flushReadBuffer()

                // BPLT (TSPL)
                if (labelPrinter.WritePort(byteArrayOf(), 5) >= 0) {
                    Thread.sleep(80)
                    lengthBuffer[0] = 256
                    if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                        // The raw copy lets the parser recognize the six-byte BPLT frame, which
                        // the text rules would not catch.
                        val rawBytes = buffer.copyOf(lengthBuffer[0])
                        val respStr = String(buffer, 0, lengthBuffer[0], Charsets.US_ASCII)
                        val parsedLang = parseLanguageResponse(textResponse = respStr, rawBytes = rawBytes)
                        if (parsedLang == PrinterLanguage.BPLT) {
                            Log.i(TAG, "")
                            setActiveLanguage(parsedLang)
                            return parsedLang
                        }
                    }
                }

                // Flush again to remove leftover bytes before TSPL text command
                flushReadBuffer()

                val tsplTextCmd = "".toByteArray(Charsets.US_ASCII)
                if (labelPrinter.WritePort(tsplTextCmd, tsplTextCmd.size) >= 0) {
                    Thread.sleep(80)
                    lengthBuffer[0] = 256
                    if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                        val respStr = String(buffer, 0, lengthBuffer[0], Charsets.US_ASCII)
                        val parsedLang = parseLanguageResponse(textResponse = respStr)
                        if (parsedLang == PrinterLanguage.BPLT) {
                            Log.i(TAG, "Detected BPLT via ~!T: $respStr")
                            setActiveLanguage(parsedLang)
                            return parsedLang
                        }
                    }
                }

                // Flush again to remove leftover bytes before ESC/POS
                flushReadBuffer()

                // ESC/POS
                if (labelPrinter.WritePort(byteArrayOf(), 3) >= 0) {
                    Thread.sleep(60)
                    lengthBuffer[0] = 256
                    if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                        val status = buffer[0].toInt() and 0xFF
                        val parsedLang = parseLanguageResponse(escPosStatusByte = status)
                        if (parsedLang == PrinterLanguage.ESCPOS) {
                            Log.i(TAG, "" + Integer.toHexString(status) + ")")
                            setActiveLanguage(parsedLang)
                            return parsedLang
                        }
                    }
                }

                // Flush again to remove leftover bytes before CPCL
                flushReadBuffer()

                // CPCL
                val cpclCmd = "! U1 getvar \"device.languages\"\r\n".toByteArray(Charsets.US_ASCII)
                if (labelPrinter.WritePort(cpclCmd, cpclCmd.size) >= 0) {
                    Thread.sleep(80)
                    lengthBuffer[0] = 256
                    if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                        val respStr = String(buffer, 0, lengthBuffer[0], Charsets.US_ASCII)
                        val parsedLang = parseLanguageResponse(textResponse = respStr)
                        if (parsedLang != PrinterLanguage.UNKNOWN) {
                            Log.i(TAG, "Detected $parsedLang via CPCL getvar ($respStr)")
                            setActiveLanguage(parsedLang)
                            return parsedLang
                        }
                    }
                }

                // Flush again to remove leftover bytes before CPCL status
                flushReadBuffer()

                val cpclStatusCmd = "! U1 STATUS\r\n".toByteArray(Charsets.US_ASCII)
                if (labelPrinter.WritePort(cpclStatusCmd, cpclStatusCmd.size) >= 0) {
                    Thread.sleep(80)
                    lengthBuffer[0] = 256
                    if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                        val respStr = String(buffer, 0, lengthBuffer[0], Charsets.US_ASCII)
                        val parsedLang = parseLanguageResponse(textResponse = respStr)
                        if (parsedLang != PrinterLanguage.UNKNOWN) {
                            Log.i(TAG, "Detected $parsedLang via CPCL STATUS ($respStr)")
                            setActiveLanguage(parsedLang)
                            return parsedLang
                        }
                    }
                }

                // Flush again to remove leftover bytes before final ZPL test
                flushReadBuffer()

                val zplTest2 = "".toByteArray(Charsets.US_ASCII)
                if (labelPrinter.WritePort(zplTest2, zplTest2.size) >= 0) {
                    Thread.sleep(80)
                    lengthBuffer[0] = 256
                    if (labelPrinter.ReadPort(buffer, lengthBuffer) == 0 && lengthBuffer[0] > 0) {
                        val respStr = String(buffer, 0, lengthBuffer[0], Charsets.US_ASCII)
                        val parsedLang = parseLanguageResponse(textResponse = respStr)
                        if (parsedLang == PrinterLanguage.BPLZ) {
                            Log.i(TAG, "Detected BPLZ via ~HI: $respStr")
                            setActiveLanguage(parsedLang)
                            return parsedLang
                        }
                    }
                }

                // No probe matched, so activeLanguage and the native code are left unchanged.
                return PrinterLanguage.UNKNOWN
            } finally {
                // Restored on every exit, including the early returns after a successful probe.
                origTimeout?.let { labelPrinter.SetPortTimeout(it) }
            }
        } catch (e: Throwable) {
            // An exception during probing ends detection with UNKNOWN.
            Log.e(TAG, "Language detection error", e)
        }
        return PrinterLanguage.UNKNOWN
    }

    /**
     * Prints a raw ESC/POS test receipt.
     */
    fun printTestEscPos(sampleIndex: Int = 1): Int {
        // Return codes shared by the four raw sample printers: -1 when not connected or on an
        // exception, -3 when the liveness check fails, a negative WritePort result passed through
        // unchanged, and 0 otherwise.
        if (!isConnected) return -1
        // A 400 ms liveness check runs first, so an offline or error status stops the job before
        // any bytes are sent.
        if (!isConnectionAlive(400)) {
            Log.w(TAG, "Printer is offline or unreachable before ESC/POS print")
            return -3
        }
        val escPos = buildEscPosSample(sampleIndex)
        return try {
            // The whole receipt goes out in one write, and the bytes are sent as built, whatever
            // native language code the connection was opened with.
            val res = labelPrinter.WritePort(escPos, escPos.size)
            if (res < 0) {
                isConnected = false
                return res
            }
            0
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to write ESC/POS test print", t)
            isConnected = false
            -1
        }
    }

    /**
     * Same flow as printTestEscPos, with the CPCL sample sent as one self-contained text job.
     */
    fun printTestCpcl(sampleIndex: Int = 1): Int {
        if (!isConnected) return -1
        if (!isConnectionAlive(400)) {
            Log.w(TAG, "Printer is offline or unreachable before CPCL print")
            return -3
        }
        val cpcl = buildCpclSample(sampleIndex)
        return try {
            val res = labelPrinter.WritePort(cpcl, cpcl.size)
            if (res < 0) {
                isConnected = false
                return res
            }
            0
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to write CPCL test print", t)
            isConnected = false
            -1
        }
    }

    /**
     * Same flow as printTestEscPos, with the sample from buildBpleSample.
     */
    fun printTestBple(sampleIndex: Int = 1): Int {
        if (!isConnected) return -1
        if (!isConnectionAlive(400)) {
            Log.w(TAG, "Printer is offline or unreachable before BPLE print")
            return -3
        }
        val bpl = buildBpleSample(sampleIndex)
        return try {
            val res = labelPrinter.WritePort(bpl, bpl.size)
            if (res < 0) {
                isConnected = false
                return res
            }
            0
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to write BPLE test print", t)
            isConnected = false
            -1
        }
    }

    /**
     * Same flow as printTestEscPos, with the TSPL sample; it ends in PRINT 1,1, so the written
     * bytes form a complete job.
     */
    fun printTestBplt(sampleIndex: Int = 1): Int {
        if (!isConnected) return -1
        if (!isConnectionAlive(400)) {
            Log.w(TAG, "Printer is offline or unreachable before BPLT print")
            return -3
        }
        val bplt = buildBpltSample(sampleIndex)
        return try {
            val res = labelPrinter.WritePort(bplt, bplt.size)
            if (res < 0) {
                isConnected = false
                return res
            }
            0
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to write BPLT test print", t)
            isConnected = false
            -1
        }
    }

    /**
     * Prints sample 1 in the active language.
     */
    fun printtest1(): Int {
        if (!isConnected) return -1
        // BPLZ goes through the SDK drawing calls in printSample. Every other language writes a
        // prebuilt job, and the CPCL branch also covers UNKNOWN.
        return when (activeLanguage) {
            PrinterLanguage.BPLZ -> printSample("NLS Sample 1")
            PrinterLanguage.BPLE -> printTestBple(1)
            PrinterLanguage.ESCPOS -> printTestEscPos(1)
            PrinterLanguage.BPLT -> printTestBplt(1)
            else -> printTestCpcl(1)
        }
    }

    /**
     * Prints sample 2 in the active language.
     */
    fun printtest2(): Int {
        if (!isConnected) return -1
        // Same routing as printtest1, with sample 2.
        return when (activeLanguage) {
            PrinterLanguage.BPLZ -> printSample("NLS Sample 2")
            PrinterLanguage.BPLE -> printTestBple(2)
            PrinterLanguage.ESCPOS -> printTestEscPos(2)
            PrinterLanguage.BPLT -> printTestBplt(2)
            else -> printTestCpcl(2)
        }
    }

    /**
     * Prints a BPLZ label through SDK drawing calls rather than raw bytes. The steps run in a
     * fixed order: rebind if needed, charset, paper mode, print mode, label size, text, barcode,
     * print. The first failing step returns its code; negative codes mark the connection lost,
     * while positive codes are returned with the connection kept.
     */
    private fun printSample(text: String): Int {
        if (!isConnected) return -1
        if (!isConnectionAlive(400)) {
            Log.w(TAG, "Printer is offline or unreachable before BPLZ print")
            return -3
        }
        return try {
            // Rebind the native SDK to BPLZ when another language is bound
            if (nLang != PrinterLanguage.BPLZ.sdkCode && lastNormalizedPortInfo.isNotBlank()) {
                try {
                    labelPrinter.Disconnect()
                    val reconnectRet = labelPrinter.ConnectPrinter(lastNativePortType, lastNormalizedPortInfo, PrinterLanguage.BPLZ.sdkCode)
                    // If the reopen fails, the SDK code is returned and the connection counts as
                    // lost; the previous code is not restored.
                    if (reconnectRet != 0) {
                        isConnected = false
                        return reconnectRet
                    }
                    nLang = PrinterLanguage.BPLZ.sdkCode
                } catch (t: Throwable) {
                    isConnected = false
                    return -1
                }
            }
            labelPrinter.SetPrintCharset("")
            val paperModeRet = labelPrinter.SetPaperMode(1)
            // 11 is accepted next to 0 for paper mode and print mode, but not for the later steps.
            if (paperModeRet != 0 && paperModeRet != 11) {
                if (paperModeRet < 0) isConnected = false
                return paperModeRet
            }
            val printModeRet = labelPrinter.SetPrintMode(1, 0)
            if (printModeRet != 0 && printModeRet != 11) {
                if (printModeRet < 0) isConnected = false
                return printModeRet
            }

            // Label size in dots
            val labelW = 812
            // At 203 dots per inch, 812 × 1218 dots is a 4 × 6 inch label: 812 / 203 = 4 and 1218
            // / 203 = 6.
            val labelH = 1218
            val labelSizeRet = labelPrinter.SetLabelSize(labelW, labelH)
            if (labelSizeRet != 0) {
                if (labelSizeRet < 0) isConnected = false
                return labelSizeRet
            }

            // The text is drawn at x 80, y 120, and the barcode below it at x 80, y 360, both in
            // dots inside the label size set above.
            val textRet = labelPrinter.PrintText(80, 120, "", text, 0, 2, 2, 0)
            if (textRet != 0) {
                if (textRet < 0) isConnected = false
                return textRet
            }

            val barcodeRet = labelPrinter.PrintBarcode1D(80, 360, 5, 0, "", 150, 1, 2, 4)
            if (barcodeRet != 0) {
                if (barcodeRet < 0) isConnected = false
                return barcodeRet
            }

            // Print the label
            val printRet = labelPrinter.PrintLabel(1, 1)
            // A positive PrintLabel result is returned as it is, and the connection flag is not
            // touched.
            if (printRet < 0) isConnected = false
            printRet
        } catch (t: Throwable) {
            Log.e(TAG, "Print sample failed for text=$text", t)
            isConnected = false
            -1
        }
    }

    /** Prints the device's self-check configuration list. */
    fun PrintSelfCheckingPage(): Int {
        // Needs a live printer; the same -1 and -3 codes as for the sample printers apply.
        if (!isConnected) return -1
        if (!isConnectionAlive(400)) {
            Log.w(TAG, "Printer is offline or unreachable before self-test page print")
            return -3
        }
        
        // CPCL and ESC/POS send raw commands. Every other language first tries the SDK's own
        // self-check call and writes a language-specific raw command only when that call returns
        // non-zero. Any non-negative write counts as success, so 0 means the bytes were accepted,
        // not that the page has printed.
        when (activeLanguage) {
            PrinterLanguage.CPCL -> {
                try {
                    val cmd = buildCpclSelfTestCommand()
                    val ret = labelPrinter.WritePort(cmd, cmd.size)
                    if (ret < 0) {
                        isConnected = false
                        return -1
                    }
                } catch (t: Throwable) {
                    isConnected = false
                    return -1
                }
            }
            PrinterLanguage.ESCPOS -> {
                try {
                    val cmd = buildEscPosSelfTestCommand()
                    val ret = labelPrinter.WritePort(cmd, cmd.size)
                    if (ret < 0) {
                        isConnected = false
                        return -1
                    }
                } catch (t: Throwable) {
                    isConnected = false
                    return -1
                }
            }
            else -> {
                try {
                    val res = labelPrinter.PrintSelfCheckingPage()
                    if (res != 0) {
                        val cmd = when (activeLanguage) {
                            PrinterLanguage.BPLE -> "".toByteArray(Charsets.US_ASCII)
                            // For BPLT the fallback is the SELFTEST text command.
                            PrinterLanguage.BPLT -> "SELFTEST\r\n".toByteArray(Charsets.US_ASCII)
                            else -> "".toByteArray(Charsets.US_ASCII)
                        }
                        val writeRet = labelPrinter.WritePort(cmd, cmd.size)
                        if (writeRet < 0) {
                            isConnected = false
                            return -1
                        }
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "PrintSelfCheckingPage failed", t)
                    isConnected = false
                    return -1
                }
            }
        }
        // Reached whenever no step failed, including when the SDK call failed but the raw fallback
        // was written.
        return 0
    }

    /** Always returns 0. */
    fun printDownLoadImage(): Int = 0

    private fun toNativePortType(portType: Int): Int {
        return when (portType) {
            1, 3, 4, 7 -> portType
            else -> portType
        }
    }
}
