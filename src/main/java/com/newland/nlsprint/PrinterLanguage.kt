package com.newland.nlsprint

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * sdkCode is not unique: CPCL, ESCPOS and UNKNOWN all use 4.
 */
enum class PrinterLanguage(val displayName: String, val sdkCode: Int) {
    CPCL("CPCL", 4),
    ESCPOS("ESC/POS", 4),
    BPLZ("BPLZ", 2),
    BPLE("BPLE", 3),
    BPLT("BPLT", 5),
    UNKNOWN("Unknown", 4);

    companion object {
        /**
         * Runs DetectLanguage on the printer; the default limit outlasts every probe of
         * PrintTest.detectPrinterLanguage. When it runs out the answer is UNKNOWN at once, and the
         * probes, which block, are interrupted.
         */
        suspend fun detectWithTimeout(printer: PrintTest, timeoutMs: Long = 10_000L): PrinterLanguage {
            val detection = CoroutineScope(Dispatchers.IO).async {
                runInterruptible { runBlocking { DetectLanguage(printer).detect() } }
            }
            return withTimeoutOrNull(timeoutMs) { detection.await() } ?: UNKNOWN.also { detection.cancel() }
        }
    }
}
