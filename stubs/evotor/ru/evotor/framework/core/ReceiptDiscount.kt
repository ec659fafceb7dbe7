// Stand-in for the Evotor terminal's receipt discount event (its host program, not served here).
package ru.evotor.framework.core.action.event.receipt.discount

import java.math.BigDecimal
import ru.evotor.framework.core.action.event.receipt.changes.position.SetExtra
import ru.evotor.framework.core.action.processor.ActionProcessor

class ReceiptDiscountEvent(val receiptUuid: String)

class ReceiptDiscountEventResult(val discount: BigDecimal, val extra: SetExtra?, val changes: List<Any>)

abstract class ReceiptDiscountEventProcessor : ActionProcessor() {
    abstract fun call(action: String, event: ReceiptDiscountEvent, callback: Callback)
}
