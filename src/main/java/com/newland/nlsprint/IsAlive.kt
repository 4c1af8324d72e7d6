/*
 * Reports whether the printer connection is still alive by asking the printer itself.
 */
package com.newland.nlsprint

internal fun isAlive(printer: PrintTest): Boolean {
    return printer.isConnectionAlive()
}
