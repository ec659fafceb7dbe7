// Stand-in for the Evotor terminal's print extra event (its host program, not served here):
// the result's bundle holds the list of SetPrintExtra under "extra".
package ru.evotor.framework.core.action.event.receipt.print_extra

import android.os.Bundle
import ru.evotor.framework.core.action.event.receipt.changes.receipt.print_extra.SetPrintExtra
import ru.evotor.framework.core.action.processor.ActionProcessor

class PrintExtraRequiredEvent

class PrintExtraRequiredEventResult(val extra: List<SetPrintExtra>) {
    fun toBundle() = Bundle().apply { putSerializable("extra", ArrayList(extra)) }
}

abstract class PrintExtraRequiredEventProcessor : ActionProcessor() {
    abstract fun call(action: String, event: PrintExtraRequiredEvent, callback: Callback)
}
