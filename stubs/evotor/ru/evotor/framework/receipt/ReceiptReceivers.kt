// Stand-in for the Evotor terminal's sell receipt broadcasts (its host program, not served here).
package ru.evotor.framework.receipt.event.handler.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.evotor.framework.receipt.event.ReceiptDeletedEvent

abstract class SellReceiptBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val receiptUuid = intent.getStringExtra("receiptUuid") ?: return
        // Only the receipt-deleted action reaches a handler in this stub, whereas the Evotor
        // library's receiver also passes other sell-receipt events, such as a receipt being opened
        // or a position being added, to their own handlers.
        if (intent.action == ACTION_RECEIPT_DELETED) handleReceiptDeletedEvent(context, ReceiptDeletedEvent(receiptUuid))
    }

    protected open fun handleReceiptDeletedEvent(context: Context, event: ReceiptDeletedEvent) {}

    companion object {
        const val ACTION_RECEIPT_DELETED = "evotor.intent.action.receipt.sell.RECEIPT_DELETED"
    }
}
