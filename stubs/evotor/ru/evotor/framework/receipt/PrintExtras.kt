// Stand-in for the Evotor terminal's print extra places (its host program, not served here).
package ru.evotor.framework.receipt.print_extras

class PrintExtraPlacePrintGroupSummary(val printGroupId: String?)
