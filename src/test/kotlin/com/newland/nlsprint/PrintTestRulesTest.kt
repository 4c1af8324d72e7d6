package com.newland.nlsprint

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** PrintTest's own rules: the reply parsers, port normalizing, connect refusals and the calls job 10 names. */
@RunWith(AndroidJUnit4::class)
class PrintTestRulesTest {
    private val printer = PrintTest(ApplicationProvider.getApplicationContext())

    @Test
    fun parseLanguageResponseReadsFramesStatusBytesAndText() {
        // A reply may come as raw frame bytes, a single status byte, or text; each named argument
        // checks one form.
        assertEquals(PrinterLanguage.BPLT, PrintTest.parseLanguageResponse(rawBytes = byteArrayOf(2, 0, 0, 0, 0, 3)))
        assertEquals(PrinterLanguage.ESCPOS, PrintTest.parseLanguageResponse(rawBytes = byteArrayOf(0x12)))
        assertEquals(PrinterLanguage.ESCPOS, PrintTest.parseLanguageResponse(escPosStatusByte = 0x16))
        // Bit 7 set is no ESC/POS status byte.
        assertEquals(PrinterLanguage.UNKNOWN, PrintTest.parseLanguageResponse(escPosStatusByte = 0x92))
        // Text replies keep their quotes and case, as in "\"zpl\"", and still parse.
        assertEquals(PrinterLanguage.BPLZ, PrintTest.parseLanguageResponse(textResponse = "\"zpl\""))
        // Blank text gives UNKNOWN rather than a language.
        assertEquals(PrinterLanguage.UNKNOWN, PrintTest.parseLanguageResponse(textResponse = "  "))
    }

    @Test
    fun parsePrinterOnlineStatusReadsStatusBitsFramesAndOfflineWords() {
        assertTrue(PrintTest.parsePrinterOnlineStatus(rawBytes = byteArrayOf(0x12)))
        // 0x1A differs from 0x12 only in bit 0x08, and the test expects it to read as offline.
        assertFalse(PrintTest.parsePrinterOnlineStatus(rawBytes = byteArrayOf(0x1A)))
        assertFalse(PrintTest.parsePrinterOnlineStatus(escPosStatusByte = 0x32))
        assertTrue(PrintTest.parsePrinterOnlineStatus(rawBytes = byteArrayOf(2, 0, 0, 0, 0, 3)))
        // The same frame with a nonzero second byte reads as offline.
        assertFalse(PrintTest.parsePrinterOnlineStatus(rawBytes = byteArrayOf(2, 0x04, 0, 0, 0, 3)))
        assertFalse(PrintTest.parsePrinterOnlineStatus(textResponse = "Head open"))
        assertTrue(PrintTest.parsePrinterOnlineStatus(textResponse = "READY"))
        // With no reply at all the printer counts as offline.
        assertFalse(PrintTest.parsePrinterOnlineStatus())
    }

    @Test
    fun normalizePortInfoKeepsWhatEachPortNeeds() {
        // For USB the text is trimmed and cut at "@".
        assertEquals("NLS-PP310", printer.normalizePortInfo(3, " NLS-PP310@001 "))
        assertEquals("-1", printer.normalizePortInfo(3, ""))
        // For Bluetooth only the "@" suffix goes; the name|MAC form and a bare MAC both stay.
        assertEquals("Printer|00:11:22:33:44:55", printer.normalizePortInfo(7, "Printer|00:11:22:33:44:55@1"))
        assertEquals("00:11:22:33:44:55", printer.normalizePortInfo(7, "00:11:22:33:44:55"))
        // For network only the IP is kept, dropping the host name and the port.
        assertEquals("127.0.0.1", printer.normalizePortInfo(4, "localhost|127.0.0.1:9100"))
        assertEquals("", printer.normalizePortInfo(4, "  "))
    }

    @Test
    fun connectPrinterRefusesBadPortsAndMapsLanguageNames() {
        // Port type 5 is not a known port; a blank IP and a malformed MAC are refused too, each
        // returning -1.
        assertEquals(-1, printer.ConnectPrinter(5, "anything", "CPCL"))
        assertEquals(-1, printer.ConnectPrinter(4, " ", "CPCL"))
        assertEquals(-1, printer.ConnectPrinter(7, "Printer|not-a-mac", "CPCL"))
        // Names map to languages: "BPLA" gives UNKNOWN, and a name with no match, such as "other",
        // gives BPLZ.
        val languages = mapOf(
            "EPL2" to PrinterLanguage.BPLE, "TSC" to PrinterLanguage.BPLT, "BPLC" to PrinterLanguage.CPCL,
            "esc" to PrinterLanguage.ESCPOS, "BPLA" to PrinterLanguage.UNKNOWN, "other" to PrinterLanguage.BPLZ
        )
        statusPrinter("READY").use {
            for ((name, language) in languages) {
                assertEquals(0, printer.ConnectPrinter(4, "127.0.0.1", name))
                assertEquals(name, language, printer.activeLanguage)
            }
        }
        // Once the printer is closed, connect fails and lastErrorCode reports the same -1.
        assertEquals(-1, printer.ConnectPrinter(4, "127.0.0.1", "CPCL"))
        assertEquals(-1, printer.lastErrorCode())
    }

    @Test
    fun isConnectionAliveAsksTheActiveLanguagesStatus() {
        statusPrinter("READY").use {
            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            assertTrue(printer.isConnectionAlive())
        }
        statusPrinter("PAPER OUT").use {
            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            assertFalse(printer.isConnectionAlive())
            // A "PAPER OUT" reply is not alive, yet the link stays open; a printer that never
            // answers also closes it.
            assertTrue(printer.isConnected)
        }
        TcpPrinter { null }.use {
            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            assertFalse(printer.isConnectionAlive())
            assertFalse(printer.isConnected)
        }
    }

    @Test
    fun setActiveLanguageByNameRebindsTheConnectionAndGetStatusUsesIt() {
        statusPrinter("READY").use { standIn ->
            printer.ConnectPrinter(4, "127.0.0.1", "CPCL")
            printer.setActiveLanguageByName("EPL")
            assertEquals(PrinterLanguage.BPLE, printer.activeLanguage)
            // GetStatus asks in the newly bound language and returns the printer's raw reply.
            assertEquals("READY\r\n", String(printer.GetStatus().reply))
            // The language switch sent "^ee" to the printer.
            assertTrue(standIn.text().contains("^ee"))
        }
        // A malformed MAC gives false.
        assertFalse(printer.probeBluetoothPrinter("not-a-mac"))
        // Sample 2's CPCL bytes start with this header line.
        assertTrue(String(PrintTest.buildCpclSample(2)).startsWith("! 0 200 200 420 1"))
    }
}
