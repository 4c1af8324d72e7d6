/*
 * Tries to re-establish the printer connection and returns whether it succeeded.
 */
package com.newland.nlsprint

internal fun reconnected(printer: PrintTest): Boolean {
    return printer.reconnect()
}
