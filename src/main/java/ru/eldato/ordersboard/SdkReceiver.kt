/*
 * Receives SDK broadcasts that create an order item, mark it ready or remove it. Each request is
 * passed to Api on a background coroutine and answered with an ACTION_RESPONSE broadcast. The
 * answer carries the caller's requestId, a success flag, the item number and the status, so
 * callers match replies by requestId.
 */
package ru.eldato.ordersboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal const val ACTION_NEW_ITEM = "ru.eldato.ordersboard_sdk.NEW_ITEM"

internal const val ACTION_ORDER_READY = "ru.eldato.ordersboard_sdk.ITEM_DONE"

internal const val ACTION_ORDER_REMOVE = "ru.eldato.ordersboard_sdk.ITEM_REMOVE"

internal const val ACTION_RESPONSE = "ru.eldato.ordersboard_sdk.REPORT"

class SdkReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val requestId = intent.getStringExtra("requestId")
        // A missing or empty requestId ends handling silently, with no reply broadcast.
        if (requestId.isNullOrEmpty()) return

        when (intent.action) {

            ACTION_NEW_ITEM -> {
                val extraData = intent.getStringExtra("extraData")
                if (requestId.isNullOrEmpty()) return
                GlobalScope.launch {
                    // newItem returns a pair whose first part is the new item number; success is
                    // reported only when it is above zero, and the status sent back is always 0.
                    Api.newItem(0, extraData).let { (newItem, _) ->
                        Intent(ACTION_RESPONSE).apply {
                            putExtra("requestId", requestId)
                            putExtra("success", newItem > 0)
                            putExtra("item", newItem)
                            putExtra("status", 0)
                            context.sendBroadcast(this)
                        }
                    }
                }
            }

            ACTION_ORDER_READY -> {
                // A missing item extra arrives as -1 and is still passed on to Api.statusChange.
                val item = intent.getIntExtra("item", -1)
                // Статус 1 - заказ готов
                changeStatus(context, requestId, item, 1)
            }

            ACTION_ORDER_REMOVE -> {
                val item = intent.getIntExtra("item", -1)
                // Статус 99 - заказ убран
                changeStatus(context, requestId, item, 99)
            }

        }

    }

    /**
     * onReceive returns before this coroutine finishes, so the reply broadcast is sent later; the
     * returned Job is not used by the caller here.
     */
    private fun changeStatus(context: Context, requestId: String, item: Int, status: Int): Job = GlobalScope.launch {
        val success = Api.statusChange(item, status)
        Intent(ACTION_RESPONSE).apply {
            putExtra("requestId", requestId)
            putExtra("success", success)
            putExtra("item", item)
            putExtra("status", status)
            context.sendBroadcast(this)
        }
    }
}
