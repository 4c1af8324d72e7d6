// Stand-in for the printer SDK (com.snbc.sdk), which no registry serves. Printer discovery on a LAN
// can't run here (no traffic may leave this machine), so this plain stand-in looks only at this
// machine's raw print port.
package com.snbc.sdk

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

class NETEnum {
    /** Reports this machine's raw print port as "name|ip:port" when a printer listens there; returns the count. */
    fun NetsearchDevice(names: Array<String>): Int {
        if (names.isEmpty()) return 0
        val host = InetAddress.getLoopbackAddress()
        val listening = runCatching {
            Socket().use { it.connect(InetSocketAddress(host, LabelPrinter.RAW_PRINT_PORT), 500) }
        }.isSuccess
        if (!listening) return 0
        names[0] = "${host.hostName}|${host.hostAddress}:${LabelPrinter.RAW_PRINT_PORT}"
        return 1
    }
}
