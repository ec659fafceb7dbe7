/*
 * Hooks into the sell flow with two action processors. On the receiptDiscount event it reads
 * orderNum and orderId from the current sell receipt's extra JSON, creates an order through
 * OrderService when none is stored yet, prints the order slip or plays a sound, and writes the
 * numbers back as the receipt extra. On the printExtra.REQUIRED event it reads the same extra and
 * adds a generated number image, plus an optional QR code, to the receipt's summary group. The
 * receipt extra is thus the state that carries the order from the discount step to the print step.
 */
package ru.eldato.ordersboard.evotor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.media.MediaPlayer
import android.os.RemoteException
import android.text.TextPaint
import androidx.preference.PreferenceManager
import java.math.BigDecimal
import java.util.Locale
import org.json.JSONObject
import ru.evotor.devices.commons.printer.printable.IPrintable
import ru.evotor.devices.commons.printer.printable.PrintableBarcode
import ru.evotor.devices.commons.printer.printable.PrintableImage
import ru.evotor.devices.commons.printer.printable.PrintableText
import ru.evotor.framework.core.IntegrationService
import ru.evotor.framework.core.action.event.receipt.changes.position.SetExtra
import ru.evotor.framework.core.action.event.receipt.changes.receipt.print_extra.SetPrintExtra
import ru.evotor.framework.core.action.event.receipt.discount.ReceiptDiscountEvent
import ru.evotor.framework.core.action.event.receipt.discount.ReceiptDiscountEventProcessor
import ru.evotor.framework.core.action.event.receipt.discount.ReceiptDiscountEventResult
import ru.evotor.framework.core.action.event.receipt.print_extra.PrintExtraRequiredEvent
import ru.evotor.framework.core.action.event.receipt.print_extra.PrintExtraRequiredEventProcessor
import ru.evotor.framework.core.action.event.receipt.print_extra.PrintExtraRequiredEventResult
import ru.evotor.framework.core.action.processor.ActionProcessor
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.ReceiptApi
import ru.evotor.framework.receipt.print_extras.PrintExtraPlacePrintGroupSummary
import ru.eldato.ordersboard.Api
import ru.eldato.ordersboard.R

class PrintService : IntegrationService() {
  /**
   * Both flags default to true and are read again on each access, so a settings change takes
   * effect on the next event without restarting the service.
   */
  private val printSlip
    get() = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("printSlip", true)
  private val printQR
    get() = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("printQR", true)

  override fun createProcessors(): MutableMap<String, ActionProcessor> {
    val result = HashMap<String, ActionProcessor>()
    result["evo.v2.receipt.sell.printExtra.REQUIRED"] = object :
      PrintExtraRequiredEventProcessor() {
      override fun call(
        action: String,
        event: PrintExtraRequiredEvent,
        callback: Callback
      ) {
        val nextReceipt = ReceiptApi.getReceipt(this@PrintService, Receipt.Type.SELL)
        val receiptUuid = nextReceipt?.header?.uuid ?: ""
        // An absent or empty extra gives null, which falls through to callback.skip() at the end,
        // so nothing extra is printed.
        nextReceipt?.header?.extra?.let {
          if (it.isNotEmpty()) {
            JSONObject(it)
          } else {
            null
          }
        }?.let {
          // Missing keys read as -1; any orderNum of 0 or more prints the image, while the QR part
          // also needs orderId above 0 and the printQR setting enabled.
          val orderNum = it.optInt("orderNum", -1)
          val orderId = it.optInt("orderId", -1)
          if (orderNum >= 0) {
            val printExtras = mutableListOf<SetPrintExtra>()

            val extraItems = mutableListOf<IPrintable>()
            // Only the last three digits are drawn, e.g. order 2045 gives the image text 45.
            val slip = buildPrintImage(orderNum % 1000)
            extraItems.add(PrintableImage(slip))
            if (orderId > 0 && printQR) {
              val hint = getString(R.string.qrReceiptHint)
              extraItems.add(PrintableText(hint))
              val url = Api.urlStatus(orderId)
              extraItems.add(PrintableBarcode(url, PrintableBarcode.BarcodeType.QR_CODE))
            }
            printExtras.add(
              SetPrintExtra(
                PrintExtraPlacePrintGroupSummary(null),
                extraItems.toTypedArray()
              )
            )
            try {
              // The stored order number for this receipt is cleared only after the result is
              // delivered; if onResult throws RemoteException, the number stays in preferences.
              callback.onResult(PrintExtraRequiredEventResult(printExtras).toBundle())
              OrderService.clearOrderNum(this@PrintService, receiptUuid)
            } catch (e: RemoteException) {
              e.printStackTrace()
            }
          } else {
            callback.skip()
          }
        } ?: callback.skip()
      }
    }

    result["evo.v2.receipt.sell.receiptDiscount"] = object :
      ReceiptDiscountEventProcessor() {
      override fun call(
        action: String,
        event: ReceiptDiscountEvent,
        callback: Callback
      ) {
        val nextReceipt = ReceiptApi.getReceipt(this@PrintService, Receipt.Type.SELL)
        // Same parsing as the print processor: no extra, an empty string or missing keys all give
        // -1 for both values.
        val (orderNum, orderId) = nextReceipt?.header?.extra?.let {
          if (it.isNotEmpty()) {
            JSONObject(it)
          } else {
            null
          }
        }?.let {
          it.optInt("orderNum", -1) to it.optInt("orderId", -1)
        } ?: (-1 to -1)
        // The receipt's current discount is passed back in the result as read, so this processor
        // changes only the receipt extra.
        val discount = nextReceipt?.discount ?: BigDecimal.ZERO
        // A negative orderNum means no order exists yet for this receipt, so one is created and
        // its number saved under the event's receipt uuid; otherwise the pair from the extra is
        // reused, so a repeated event does not create a second order.
        val (newOrderNum, newOrderId) = if (orderNum < 0) {
          OrderService.createOrder(nextReceipt).also { (num, _) ->
            OrderService.putOrderNum(this@PrintService, event.receiptUuid, num)
          }
        } else {
          orderNum to orderId
        }
        // Nothing is printed or played when there is no receipt or the number is 0 or below, e.g.
        // when createOrder returns 0.
        if (nextReceipt != null && newOrderNum > 0) {
          if (printSlip) {
            OrderService.printOrder(
              this@PrintService,
              nextReceipt,
              newOrderNum,
              newOrderId
            )
          } else {
            val player = MediaPlayer.create(this@PrintService, R.raw.ding)
            // The MediaPlayer created for this event is released once playback completes.
            player.setOnCompletionListener { it.release() }
            player.start()
          }
        }
        JSONObject().apply {
          // With no valid number the extra is set to an empty JSON object; otherwise the pair is
          // written so the print processor and later discount events can read it back.
          if (newOrderNum > 0) {
            put("orderNum", newOrderNum)
            put("orderId", newOrderId)
          }
        }.let { json ->
          try {
            callback.onResult(
              ReceiptDiscountEventResult(
                discount,
                SetExtra(json),
                emptyList()
              )
            )
          } catch (e: RemoteException) {
            e.printStackTrace()
          }
        }
      }
    }
    return result
  }

  /**
   * Decodes the template drawable and copies it to a mutable ARGB_8888 bitmap, since Canvas needs
   * a mutable bitmap, then draws the number in black at size 100, centred on x 100 with its
   * baseline at y 100.
   */
  private fun buildPrintImage(id: Int): Bitmap {
    val bitmap = BitmapFactory
      .decodeResource(resources, R.drawable.template)
      .copy(Bitmap.Config.ARGB_8888, true)

    val canvas = Canvas(bitmap)

    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.FILL
      this.color = 0xFF000000.toInt()
      this.textSize = 100f
      textAlign = Paint.Align.CENTER
      textLocale = Locale.getDefault()
    }
    canvas.drawText(id.toString(), 100f, 100f, paint)
    return bitmap
  }
}
