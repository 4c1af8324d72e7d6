package com.newland.nlsprint

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbManager
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** What a printer answers to a command it received, or null for nothing. */
typealias Answer = (String) -> ByteArray?

/** A ZPL printer answers the language query; everything else it prints silently. */
val zplPrinter: Answer = { if (it.contains("getvar \"device.languages\"")) "\"zpl\"\r\n".toByteArray() else null }

/** A network printer that answers the CPCL and the BPLE status queries with [status]. */
fun statusPrinter(status: String) =
    TcpPrinter { if (it.contains("! U1 STATUS") || it.contains("^ee")) "$status\r\n".toByteArray() else null }

/** Keeps every byte a printer stand-in received, in order, and answers each command as it completes. */
open class ReceivedData(private val answer: Answer) {
    private val received = ByteArrayOutputStream()
    private var unanswered = ""

    private fun keep(data: ByteArray, length: Int): ByteArray? = synchronized(received) {
        received.write(data, 0, length)
        unanswered += String(data, 0, length, Charsets.ISO_8859_1)
        answer(unanswered)?.also { unanswered = "" }
    }

    /** Reads what the app sends until the stream ends, answering through [reply]. */
    protected fun serve(input: InputStream, reply: (ByteArray) -> Unit) = thread(isDaemon = true) {
        val buffer = ByteArray(1024)
        while (true) {
            val n = try { input.read(buffer) } catch (_: IOException) { -1 }
            if (n < 0) break
            keep(buffer, n)?.let(reply)
        }
    }

    fun text(): String = synchronized(received) { received.toString(Charsets.ISO_8859_1.name()) }
}

/** The printer stand-in on this machine's raw print port. */
class TcpPrinter(answer: Answer = zplPrinter) : ReceivedData(answer), Closeable {
    private val clients = CopyOnWriteArrayList<Socket>()
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 9100))
    }
    private val listener = thread(isDaemon = true) {
        while (true) {
            val client = try { server.accept() } catch (_: IOException) { break }
            clients += client
            serve(client.getInputStream()) { client.getOutputStream().write(it) }
        }
    }

    /** Stops listening and drops every connection, as a printer that is switched off. */
    override fun close() {
        server.close()
        // The port is free once the thread blocked in accept has left it.
        listener.join()
        clients.forEach { it.close() }
    }
}

/** The Bluetooth printer on the RFCOMM socket that Robolectric shares with the app. */
class BluetoothPrinter(socket: BluetoothSocket, answer: Answer = zplPrinter) : ReceivedData(answer) {
    init {
        serve(shadowOf(socket).outputStreamSink) { shadowOf(socket).inputStreamFeeder.write(it) }
    }
}

/** Turns the Bluetooth adapter on with these bonded devices (name to MAC address), and returns them. */
fun bondDevices(vararg devices: Pair<String, String>): List<BluetoothDevice> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    val bonded = devices.map { (name, mac) -> ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName(name) } }
    shadowOf(adapter).setBondedDevices(bonded.toSet())
    return bonded
}

/** Records the connections the app opens, so a test can act as the USB printer on them. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    companion object {
        val opened = CopyOnWriteArrayList<UsbDeviceConnection>()
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened += it }
}

/** A USB printer-class device with bulk OUT and IN endpoints of 64-byte packets. */
fun usbPrinterDevice(name: String): UsbDevice {
    val printerInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
    printerInterface.setEndpoints(
        arrayOf(
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        )
    )
    val configuration = UsbConfiguration(1, "printer", 0, 50)
    configuration.setInterfaces(arrayOf(printerInterface))
    return UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Newland", name, "1.0",
        arrayOf(configuration), "SN1", false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "SN1"
    })
}

/** Acts as the USB printer on each connection the app opens: drains what it sends, answers in 64-byte packets. */
class UsbPrinter(answer: Answer = zplPrinter) : ReceivedData(answer) {
    init {
        RecordingUsbManager.opened.clear()
        thread(isDaemon = true) {
            var served = 0
            while (true) {
                // A connection's outgoing data stream is there once the app claimed the interface.
                while (served < RecordingUsbManager.opened.size &&
                    runCatching { shadowOf(RecordingUsbManager.opened[served]).outgoingDataStream.available() }.isSuccess
                ) serve(RecordingUsbManager.opened[served++])
                Thread.sleep(10)
            }
        }
    }

    private fun serve(connection: UsbDeviceConnection) =
        serve(shadowOf(connection).outgoingDataStream) { shadowOf(connection).writeIncomingData(it.copyOf(64)) }
}
