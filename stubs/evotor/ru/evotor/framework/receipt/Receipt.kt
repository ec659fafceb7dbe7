// Stand-in for the Evotor terminal's receipts (its host program, not served here): the receipt
// the terminal holds is put into ReceiptApi.receipts by whoever plays the terminal.
package ru.evotor.framework.receipt

import android.content.Context
import java.math.BigDecimal

class Receipt(val header: Header, val positions: List<Position>, val discount: BigDecimal = BigDecimal.ZERO) {

    enum class Type { SELL }

    class Header(val uuid: String, val number: String?, val extra: String?)
}

class Position(
    val name: String,
    val quantity: BigDecimal,
    val priceWithDiscountPosition: BigDecimal,
    val measureName: String
)

object ReceiptApi {

    val receipts = mutableMapOf<Receipt.Type, Receipt>()

    @JvmStatic
    fun getReceipt(context: Context, type: Receipt.Type): Receipt? = receipts[type]
}
