// Stand-in for the printer SDK (com.snbc.sdk), which no registry serves: the members that PrintTest
// calls, doing real port I/O over TCP, a serial device file, Bluetooth RFCOMM and USB bulk endpoints.
package com.snbc.sdk

import android.bluetooth.BluetoothAdapter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.Closeable
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class LabelPrinter {
    companion object {
        /** The stand-in has no native part, so there is nothing to load. */
        fun LoadLibrary(name: String) {}

        /** The raw print port of network printers. */
        const val RAW_PRINT_PORT = 9100
        private val SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val LANGUAGE_BPLZ = 2
        private const val PARAMETER_ERROR = 1
        private const val NO_DEVICE = -3

        /** The bound language has no such command; PrintTest accepts it for paper and print mode. */
        private const val NOT_SUPPORTED = 11
    }

    inner class TimeoutParams {
        var read_timeout = 1000
        var write_timeout = 1000
        var wait_time_after_read = 0
        var wait_time_after_write = 0
    }

    /** [code] is 0 when the printer answered; [reply] holds the bytes it sent. */
    class PrinterStatus(val code: Int, val reply: ByteArray)

    /** An open port: [send] writes, a reader thread queues what [receive] gets until the port closes. */
    private class Port(
        private val closeable: Closeable,
        val send: (ByteArray, Int, Int) -> Int,
        receive: (ByteArray) -> Int
    ) {
        /** What the port received, in the pieces it came in. */
        val incoming = LinkedBlockingDeque<ByteArray>()

        init {
            thread(isDaemon = true, name = "LabelPrinter reader") {
                val chunk = ByteArray(512)
                while (true) {
                    val n = try { receive(chunk) } catch (_: Exception) { -1 }
                    if (n < 0) break
                    if (n > 0) incoming.add(chunk.copyOf(n))
                }
            }
        }

        fun close() = runCatching { closeable.close() }
    }

    var errorNo = 0
        private set
    private var port: Port? = null
    private var language = LANGUAGE_BPLZ
    private var timeouts = TimeoutParams()
    private var charset: Charset = Charsets.UTF_8
    private val label = StringBuilder()

    /**
     * portType 1 serial ("path|baud"), 3 USB (product or device name, "-1" for the first printer),
     * 4 network (IP), 7 Bluetooth ("name|mac" or "mac"); language 2 BPLZ, 3 BPLE, 4 CPCL and ESC/POS,
     * 5 BPLT, 6 BPLA. Returns 0, -1 when the port can't be opened, -2 without permission for it,
     * -3 when no such USB printer is attached.
     */
    fun ConnectPrinter(portType: Int, portInfo: String, language: Int): Int {
        Disconnect()
        val opened = try {
            when (portType) {
                1 -> openSerial(portInfo.substringBefore('|').trim())
                3 -> openUsb(portInfo.trim())
                4 -> openNetwork(portInfo.trim())
                7 -> openBluetooth(portInfo.substringAfterLast('|').trim())
                else -> null
            }
        } catch (_: SecurityException) {
            errorNo = -2
            return errorNo
        } catch (_: NoSuchElementException) {
            errorNo = NO_DEVICE
            return errorNo
        } catch (_: Exception) {
            null
        }
        if (opened == null) {
            errorNo = -1
            return errorNo
        }
        port = opened
        this.language = language
        errorNo = 0
        return 0
    }

    private fun streamPort(closeable: Closeable, input: InputStream, output: OutputStream) =
        Port(closeable, { data, len, _ -> output.write(data, 0, len); output.flush(); len }, input::read)

    // Java can't set a serial line's baud rate: the device keeps the rate it was set to. Opening
    // the input first fails on a missing device instead of creating a file there.
    private fun openSerial(path: String): Port {
        val input = FileInputStream(path)
        val output = FileOutputStream(path)
        return streamPort({ input.close(); output.close() }, input, output)
    }

    private fun openNetwork(ip: String): Port {
        val socket = Socket()
        socket.connect(InetSocketAddress(ip, RAW_PRINT_PORT), timeouts.write_timeout)
        return streamPort(socket, socket.getInputStream(), socket.getOutputStream())
    }

    private fun openBluetooth(mac: String): Port? {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled || !BluetoothAdapter.checkBluetoothAddress(mac)) return null
        val socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE)
        socket.connect()
        return streamPort(socket, socket.inputStream, socket.outputStream)
    }

    private fun openUsb(name: String): Port? {
        val usbManager = usbContext?.getSystemService(UsbManager::class.java) ?: return null
        val device = usbManager.deviceList.values.first {
            UsbInterfaceImpl.isPrinterDevice(it) && (name == "-1" || name == it.productName || name == it.deviceName)
        }
        if (!usbManager.hasPermission(device)) throw SecurityException("No permission for ${device.deviceName}")
        val itf = (0 until device.interfaceCount).map { device.getInterface(it) }
            .first { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        val endpoints = (0 until itf.endpointCount).map { itf.getEndpoint(it) }
            .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        val outEp = endpoints.first { it.direction == UsbConstants.USB_DIR_OUT }
        val inEp = endpoints.first { it.direction == UsbConstants.USB_DIR_IN }
        val connection = usbManager.openDevice(device) ?: return null
        if (!connection.claimInterface(itf, true)) {
            connection.close()
            return null
        }
        val request = UsbRequest()
        request.initialize(connection, inEp)
        return Port(
            { request.close(); connection.releaseInterface(itf); connection.close() },
            { data, len, timeout ->
                var sent = 0
                while (sent < len) {
                    val n = connection.bulkTransfer(outEp, data, sent, minOf(len - sent, 16384), timeout)
                    if (n < 0) return@Port n
                    sent += n
                }
                sent
            },
            { chunk ->
                val packet = ByteBuffer.allocate(minOf(inEp.maxPacketSize, chunk.size))
                if (!request.queue(packet) || connection.requestWait() == null) return@Port -1
                packet.flip()
                val n = packet.remaining()
                packet.get(chunk, 0, n)
                n
            }
        )
    }

    fun Disconnect(): Int {
        port?.close()
        port = null
        label.setLength(0)
        return 0
    }

    /** Writes the first [len] bytes of [data]; returns the count written, negative on failure. */
    fun WritePort(data: ByteArray, len: Int): Int {
        val open = port ?: return -1
        if (len < 0 || len > data.size) return -1
        val written = try { open.send(data, len, timeouts.write_timeout) } catch (_: Exception) { -1 }
        if (written < 0) {
            errorNo = -1
            return written
        }
        if (timeouts.wait_time_after_write > 0) Thread.sleep(timeouts.wait_time_after_write.toLong())
        return written
    }

    /** Waits up to read_timeout for data; returns 0 with lengthInOut[0] set to the count read (0 when none came). */
    fun ReadPort(buffer: ByteArray, lengthInOut: IntArray): Int {
        val open = port ?: return -1
        val max = minOf(lengthInOut[0], buffer.size)
        lengthInOut[0] = 0
        if (max <= 0) return 0
        var piece = open.incoming.poll(timeouts.read_timeout.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        var n = 0
        while (true) {
            val count = minOf(piece.size, max - n)
            piece.copyInto(buffer, n, 0, count)
            n += count
            if (count < piece.size) {
                open.incoming.offerFirst(piece.copyOfRange(count, piece.size))
                break
            }
            piece = open.incoming.poll() ?: break
        }
        lengthInOut[0] = n
        if (timeouts.wait_time_after_read > 0) Thread.sleep(timeouts.wait_time_after_read.toLong())
        return 0
    }

    fun GetPortTimeout(): TimeoutParams = copyOf(timeouts)

    fun SetPortTimeout(params: TimeoutParams): Int {
        timeouts = copyOf(params)
        return 0
    }

    private fun copyOf(params: TimeoutParams) = TimeoutParams().also {
        it.read_timeout = params.read_timeout
        it.write_timeout = params.write_timeout
        it.wait_time_after_read = params.wait_time_after_read
        it.wait_time_after_write = params.wait_time_after_write
    }

    // ── Label calls: the label is built in the bound language and sent by PrintLabel ───────────
    // Only BPLZ (ZPL) labels are built; PrintTest binds BPLZ before it makes these calls.

    private fun labelCommand(command: String): Int {
        if (language != LANGUAGE_BPLZ) return NOT_SUPPORTED
        if (label.isEmpty()) label.append("^XA")
        label.append(command)
        return 0
    }

    /** A blank name keeps the current charset, which encodes the label's text. */
    fun SetPrintCharset(name: String): Int {
        if (name.isBlank()) return 0
        charset = runCatching { Charset.forName(name) }.getOrNull() ?: return PARAMETER_ERROR
        return 0
    }

    /** 0 continuous, 1 gap, 2 black mark. */
    fun SetPaperMode(mode: Int): Int {
        val tracking = "NYM".getOrNull(mode) ?: return PARAMETER_ERROR
        return labelCommand("^MN$tracking")
    }

    /** 0 tear-off, 1 peel-off, 2 rewind, 3 cutter; [prePeel] non-zero peels before printing. */
    fun SetPrintMode(mode: Int, prePeel: Int): Int {
        val printMode = "TPRC".getOrNull(mode) ?: return PARAMETER_ERROR
        return labelCommand("^MM$printMode,${if (prePeel != 0) "Y" else "N"}")
    }

    /** Width and height in dots. */
    fun SetLabelSize(width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) return PARAMETER_ERROR
        return labelCommand("^PW$width^LL$height")
    }

    /** [rotation] 0 to 3 in quarter turns; a blank [font] is the scalable font 0, sized 20 dots a step. */
    fun PrintText(x: Int, y: Int, font: String, text: String, rotation: Int, xMultiple: Int, yMultiple: Int, reverse: Int): Int {
        val orientation = "NRIB".getOrNull(rotation) ?: return PARAMETER_ERROR
        val reversed = if (reverse != 0) "^FR" else ""
        return labelCommand("^FO$x,$y$reversed^A${font.ifBlank { "0" }}$orientation,${yMultiple * 20},${xMultiple * 20}^FD$text^FS")
    }

    /**
     * [type] 0 Interleaved 2 of 5, 1 Code 93, 2 EAN-13, 3 EAN-8, 4 UPC-A, 5 Code 128; [readable] non-zero
     * prints the text line; [narrow] is the module width in dots, [ratio] the wide to narrow ratio.
     */
    fun PrintBarcode1D(x: Int, y: Int, type: Int, rotation: Int, data: String, height: Int, readable: Int, narrow: Int, ratio: Int): Int {
        val symbology = listOf("^B2", "^BA", "^BE", "^B8", "^BU", "^BC").getOrNull(type) ?: return PARAMETER_ERROR
        val orientation = "NRIB".getOrNull(rotation) ?: return PARAMETER_ERROR
        val line = if (readable != 0) "Y" else "N"
        return labelCommand("^FO$x,$y^BY$narrow,$ratio,$height$symbology$orientation,$height,$line^FD$data^FS")
    }

    /** Sends the label built so far, [labels] labels of [copies] copies each. */
    fun PrintLabel(labels: Int, copies: Int): Int {
        val ret = labelCommand("^PQ$labels,0,$copies^XZ")
        if (ret != 0) return ret
        val bytes = label.toString().toByteArray(charset)
        label.setLength(0)
        return send(bytes)
    }

    /** Sends the bound language's self-test command. */
    fun PrintSelfCheckingPage(): Int {
        val command = when (language) {
            LANGUAGE_BPLZ -> "~WC"
            3 -> "U\r\n"
            5 -> "SELFTEST\r\n"
            else -> return NOT_SUPPORTED
        }.toByteArray(Charsets.US_ASCII)
        return send(command)
    }

    /** Writes all of [bytes]: 0, or WritePort's negative code. */
    private fun send(bytes: ByteArray): Int {
        val written = WritePort(bytes, bytes.size)
        return if (written < 0) written else 0
    }

    /** Sends the bound language's status request and returns the reply read within read_timeout. */
    fun GetStatus(): PrinterStatus {
        val request = when (language) {
            LANGUAGE_BPLZ -> "~HS".toByteArray(Charsets.US_ASCII)
            3 -> "^ee\r\n".toByteArray(Charsets.US_ASCII)
            4 -> "! U1 STATUS\r\n".toByteArray(Charsets.US_ASCII)
            5 -> byteArrayOf(0x1B, 0x21, 0x3F)
            else -> byteArrayOf(0x01, 0x41)
        }
        val written = WritePort(request, request.size)
        if (written < 0) return PrinterStatus(written, ByteArray(0))
        val buffer = ByteArray(256)
        val length = intArrayOf(buffer.size)
        val ret = ReadPort(buffer, length)
        if (ret != 0 || length[0] == 0) return PrinterStatus(if (ret != 0) ret else -1, ByteArray(0))
        return PrinterStatus(0, buffer.copyOf(length[0]))
    }
}
