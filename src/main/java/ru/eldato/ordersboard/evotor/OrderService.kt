/*
 * Turns a sell receipt into an order and prints an order slip for it, and keeps a per-receipt
 * order number in private shared preferences. createOrder serialises the receipt's uuid, number
 * and positions to JSON and passes it to Api.newItem; callers read the returned pair as order
 * number and order id. printOrder then prints the receipt positions on the device printer in a
 * background coroutine. The three number helpers store, read and remove an Int keyed by receipt
 * uuid in one preference file, so a number put by putOrderNum is visible to getOrderNum until
 * clearOrderNum removes it.
 */
package ru.eldato.ordersboard.evotor

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.devices.commons.exception.DeviceServiceException
import ru.evotor.devices.commons.printer.PrinterDocument
import ru.evotor.devices.commons.printer.printable.PrintableText
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.formation.event.handler.service.SellIntegrationService
import ru.eldato.ordersboard.Api
import ru.eldato.ordersboard.isPower

/**
 * Name of the preference file shared by the three order-number helpers below.
 */
private const val PREF_NAME = "order"

class OrderService : SellIntegrationService() {

  companion object {

    /**
     * With a null receipt the JSON is still sent: org.json drops a key put with a null value, so
     * uuid and number are absent and positions is an empty array.
     */
    fun createOrder(receipt: Receipt?): Pair<Int, Int?> {
      val orderObj = JSONObject().apply {
        put("receiptUuid", receipt?.header?.uuid)
        put("receiptNum", receipt?.header?.number)
        val array = JSONArray()
        receipt?.positions?.forEach {
          JSONObject().apply {
            put("name", it.name)
            put("quantity", it.quantity)
            // Price is the position price after discounts, and there is one entry per receipt
            // position in receipt order.
            put("price", it.priceWithDiscountPosition)
          }.let {
            array.put(it)
          }
        }
        put("positions", array)
      }
      return Api.newItem(0, orderObj.toString())
    }

    fun printOrder(
      context: Context,
      receipt: Receipt,
      order: Int,
      orderId: Int?
    ): Job = GlobalScope.launch {
      // The width is 48 columns when context.isPower() is true and 32 otherwise; quantity lines
      // are right-aligned to it, so a 4-character quantity text gets 28 leading spaces at width
      // 32.
      val width = if (context.isPower()) 48 else 32
      val content = mutableListOf<String>()
      receipt.positions.forEach {
        content += it.name
        content += "${it.quantity} ${it.measureName}".padStart(width)
      }
      val time = Calendar.getInstance().time
      val timeText = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(time)

      try {
        // A DeviceServiceException is only logged, so the returned Job completes normally even
        // when nothing prints; the header shows only the last three digits of the order, e.g.
        // 12345 prints as 345.
        DeviceServiceConnector.getPrinterService().printDocument(
          -1,
          PrinterDocument(
            PrintableText("=".repeat(if (context.isPower()) 48 else 32)),
            PrintableText("Заказ № ${order % 1000}"),
            PrintableText("=".repeat(if (context.isPower()) 48 else 32)),
            PrintableText(content.joinToString("\n")),
            PrintableText("=".repeat(if (context.isPower()) 48 else 32)),
            PrintableText(timeText),
            PrintableText("=".repeat(if (context.isPower()) 48 else 32))
          )
        )
      } catch (e: DeviceServiceException) {
        e.printStackTrace()
      }
    }

    /**
     * Returns -1 when no number is stored for the receipt uuid.
     */
    fun getOrderNum(context: Context, receiptUuid: String) =
      context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        .getInt(receiptUuid, -1)

    /**
     * apply() writes to disk asynchronously, so the call returns at once, while later reads in the
     * same process already see the new value.
     */
    fun putOrderNum(context: Context, receiptUuid: String, orderNum: Int) {
      context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().apply {
        putInt(receiptUuid, orderNum)
        apply()
      }
    }

    fun clearOrderNum(context: Context, receiptUuid: String) {
      context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().apply {
        remove(receiptUuid)
        apply()
      }
    }
  }
}
