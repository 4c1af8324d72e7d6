// Stand-in for the printer SDK (com.snbc.sdk), which no registry serves: bonded Bluetooth devices.
package com.snbc.sdk

import android.bluetooth.BluetoothAdapter

class BluetoothEnum {
    /** Fills [names] with the enabled adapter's bonded devices as "name|mac"; returns the count. */
    fun getBondedDevices(names: Array<String>): Int {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) return 0
        val devices = adapter.bondedDevices.orEmpty().map { "${it.name.orEmpty()}|${it.address}" }
        val count = minOf(devices.size, names.size)
        for (i in 0 until count) names[i] = devices[i]
        return count
    }
}
