// Stand-in for the Evotor terminal's printer documents and printables (a device, not served here).
package ru.evotor.devices.commons.printer

import ru.evotor.devices.commons.printer.printable.IPrintable

class PrinterDocument(vararg val printables: IPrintable)
