// Stand-in for the Evotor terminal's action processors (its host program, not served here).
package ru.evotor.framework.core.action.processor

import android.os.Bundle
import ru.evotor.framework.core.action.event.receipt.discount.ReceiptDiscountEventResult

abstract class ActionProcessor {

    interface Callback {
        fun skip()
        fun onResult(data: Bundle)
        fun onResult(result: ReceiptDiscountEventResult)
    }
}
