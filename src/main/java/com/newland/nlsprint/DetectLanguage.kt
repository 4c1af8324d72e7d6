/*
 * Suspends until the printer reports which printer language it uses.
 */
package com.newland.nlsprint

// Detect printer language
class DetectLanguage(
    private val printer: PrintTest
) {
    suspend fun detect(): PrinterLanguage {
        return printer.detectPrinterLanguage()
    }
}
