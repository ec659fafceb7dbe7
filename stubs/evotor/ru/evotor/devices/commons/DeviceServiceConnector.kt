// Stand-in for the Evotor terminal's device service (a device, not served here): its printer
// writes each printed document's text lines, and a line for each barcode and image, to
// standard output.
package ru.evotor.devices.commons

import android.content.Context
import ru.evotor.devices.commons.printer.PrinterDocument
import ru.evotor.devices.commons.printer.printable.PrintableBarcode
import ru.evotor.devices.commons.printer.printable.PrintableImage
import ru.evotor.devices.commons.printer.printable.PrintableText

object DeviceServiceConnector {

    class PrinterService {
        fun printDocument(deviceId: Int, document: PrinterDocument) {
            document.printables.forEach {
                println(
                    when (it) {
                        is PrintableText -> it.text
                        is PrintableBarcode -> "[${it.barcodeType}: ${it.value}]"
                        is PrintableImage -> "[image ${it.bitmap.width}x${it.bitmap.height}]"
                        else -> "[$it]"
                    }
                )
            }
        }
    }

    private val printerService = PrinterService()

    @JvmStatic
    fun startInitConnections(context: Context) {}

    @JvmStatic
    fun getPrinterService() = printerService
}
