// Stand-in for the Evotor terminal's print extra change (its host program, not served here).
package ru.evotor.framework.core.action.event.receipt.changes.receipt.print_extra

import ru.evotor.devices.commons.printer.printable.IPrintable
import ru.evotor.framework.receipt.print_extras.PrintExtraPlacePrintGroupSummary

class SetPrintExtra(val place: PrintExtraPlacePrintGroupSummary, val printables: Array<IPrintable>)
