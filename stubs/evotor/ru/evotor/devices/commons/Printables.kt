// Stand-in for the Evotor terminal's printable parts (a device, not served here).
package ru.evotor.devices.commons.printer.printable

import android.graphics.Bitmap

interface IPrintable

class PrintableText(val text: String) : IPrintable

class PrintableBarcode(val value: String, val barcodeType: BarcodeType) : IPrintable {
    enum class BarcodeType { QR_CODE }
}

class PrintableImage(val bitmap: Bitmap) : IPrintable
