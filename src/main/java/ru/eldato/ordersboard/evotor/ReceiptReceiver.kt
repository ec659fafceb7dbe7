/*
 * Reacts to a sell receipt being deleted: it looks up the order number stored for that receipt,
 * sends status 99 for it through Api when the number is positive, and then clears the stored link.
 */
package ru.eldato.ordersboard.evotor

import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.evotor.framework.receipt.event.ReceiptDeletedEvent
import ru.evotor.framework.receipt.event.handler.receiver.SellReceiptBroadcastReceiver
import ru.eldato.ordersboard.Api

class ReceiptReceiver : SellReceiptBroadcastReceiver() {

    override fun handleReceiptDeletedEvent(context: Context, event: ReceiptDeletedEvent) {
        // Следим за удалением накладной

        val orderNum = OrderService.getOrderNum(context, event.receiptUuid)

        if (orderNum > 0) {
            GlobalScope.launch { Api.statusChange(orderNum, 99)  }
        }

        // This runs whether or not an order was found. The coroutine above is not awaited, so the
        // link may be cleared before the status call finishes.
        OrderService.clearOrderNum(context, event.receiptUuid)
    }

}
