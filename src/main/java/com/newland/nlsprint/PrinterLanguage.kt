package com.newland.nlsprint

/**
 * sdkCode is not unique: CPCL, ESCPOS and UNKNOWN all use 4.
 */
enum class PrinterLanguage(val displayName: String, val sdkCode: Int) {
    CPCL("CPCL", 4),
    ESCPOS("ESC/POS", 4),
    BPLZ("BPLZ", 2),
    BPLE("BPLE", 3),
    BPLT("BPLT", 5),
    UNKNOWN("Unknown", 4)
}
