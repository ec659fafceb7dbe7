/*
 * Tests the cash register integration. The test holds a sale receipt in ReceiptApi and calls the
 * processors that PrintService creates, as the terminal would, and records what each reports
 * through a shared callback. The discount step gives the receipt an order number and orderId in
 * its extra, creates the order on the server, and prints a kitchen slip or rings the ding. The
 * print-extra step draws the number, adds a QR code when asked and forgets the stored number.
 * Further tests cover receipt deletion, the three settings switches and the board on a customer
 * display.
 */
package ru.eldato.ordersboard

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.content.edit
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.math.BigDecimal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import ru.eldato.ordersboard.evotor.EvotorSetupActivity
import ru.eldato.ordersboard.evotor.OrderService
import ru.eldato.ordersboard.evotor.PrintService
import ru.eldato.ordersboard.evotor.SettingsActivity
import ru.eldato.ordersboard.ui.BoardActivity
import ru.evotor.devices.commons.printer.printable.PrintableBarcode
import ru.evotor.devices.commons.printer.printable.PrintableImage
import ru.evotor.framework.core.action.event.receipt.changes.receipt.print_extra.SetPrintExtra
import ru.evotor.framework.core.action.event.receipt.discount.ReceiptDiscountEvent
import ru.evotor.framework.core.action.event.receipt.discount.ReceiptDiscountEventProcessor
import ru.evotor.framework.core.action.event.receipt.discount.ReceiptDiscountEventResult
import ru.evotor.framework.core.action.event.receipt.print_extra.PrintExtraRequiredEvent
import ru.evotor.framework.core.action.event.receipt.print_extra.PrintExtraRequiredEventProcessor
import ru.evotor.framework.core.action.processor.ActionProcessor
import ru.evotor.framework.receipt.Position
import ru.evotor.framework.receipt.Receipt
import ru.evotor.framework.receipt.ReceiptApi
import ru.evotor.framework.receipt.event.handler.receiver.SellReceiptBroadcastReceiver

/** The test plays the terminal: it holds the receipt and calls the app's processors. */
class EvotorTest : TestBase() {

    /**
     * A getter, so each use reads the default preferences anew; the settings screen and the print
     * service share them.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Holds whatever the last processor call reported: the string skip, a Bundle or a
     * ReceiptDiscountEventResult. It is not cleared between calls, so a test expecting skip twice
     * resets it first.
     */
    private var result: Any? = null
    private val callback = object : ActionProcessor.Callback {
        override fun skip() { result = "skip" }
        override fun onResult(data: Bundle) { result = data }
        override fun onResult(result: ReceiptDiscountEventResult) { this@EvotorTest.result = result }
    }

    /**
     * Puts sale receipt r1 with two positions, 2 × Латте at 150 and 1 × Сырник at 90, into
     * ReceiptApi, with extra as the header's extra JSON.
     */
    private fun hold(extra: String?) {
        ReceiptApi.receipts[Receipt.Type.SELL] = Receipt(
            Receipt.Header("r1", "12", extra),
            listOf(Position("Латте", BigDecimal(2), BigDecimal(150), "шт"), Position("Сырник", BigDecimal.ONE, BigDecimal(90), "шт"))
        )
    }

    /**
     * Builds and creates a fresh PrintService for each lookup and returns its processor for the
     * action, or null if it has none.
     */
    private fun processor(action: String) = Robolectric.buildService(PrintService::class.java).create().get().createProcessors()[action]

    private fun discount(): JSONObject? {
        (processor("evo.v2.receipt.sell.receiptDiscount") as ReceiptDiscountEventProcessor)
            .call("evo.v2.receipt.sell.receiptDiscount", ReceiptDiscountEvent("r1"), callback)
        // Returns the JSON the processor puts into the receipt extra, or null when it set none.
        return (result as ReceiptDiscountEventResult).extra?.extra
    }

    @Suppress("UNCHECKED_CAST")
    private fun printExtra(): List<Any>? {
        (processor("evo.v2.receipt.sell.printExtra.REQUIRED") as PrintExtraRequiredEventProcessor)
            .call("evo.v2.receipt.sell.printExtra.REQUIRED", PrintExtraRequiredEvent(), callback)
        // Expects exactly one SetPrintExtra in the Bundle and returns its printables; after a
        // skip, result is a String, so the safe cast yields null.
        return ((result as? Bundle)?.getSerializable("extra") as List<SetPrintExtra>?)?.single()?.printables?.toList()
    }

    @Test
    fun saleGetsAnOrderNumberPrintsTheKitchenSlipAndStoresTheNumber() {
        ShadowBuild.setManufacturer("EVOTOR")
        registered()
        val printed = ByteArrayOutputStream()
        val out = System.out
        // The slip is expected on standard output, so System.out is swapped for a buffer and
        // restored in finally even when an assertion fails.
        System.setOut(PrintStream(printed, true))
        try {
            hold(null)
            // A receipt without extra gets the first order number, 1, and orderId 1 from the
            // server.
            assertEquals("""{"orderNum":1,"orderId":1}""", discount().toString())
            idleUntil { printed.toString().contains("Заказ № 1") }
        } finally {
            System.setOut(out)
        }
        // The quantity is right-aligned to 32 characters on the line under the name: "2 шт" is
        // padded with 28 spaces.
        assertTrue(printed.toString().contains("Латте\n" + "2 шт".padStart(32)))
        // The number stays stored under the receipt id until the receipt is printed.
        assertEquals(1, OrderService.getOrderNum(app, "r1"))
        assertEquals("Латте", items(0).getJSONObject(0).getJSONObject("extra").getJSONArray("positions").getJSONObject(0).getString("name"))
    }

    @Test
    fun storedNumberIsReusedAndTheDingRingsWhenTheSlipIsOff() {
        registered()
        prefs.edit { putBoolean("printSlip", false) }
        // A receipt that already has orderNum 5 keeps it: the same JSON comes back and no order is
        // created, since items(0) stays empty.
        hold("""{"orderNum":5,"orderId":9}""")
        assertEquals("""{"orderNum":5,"orderId":9}""", discount().toString())
        assertTrue(ding in played)
        assertEquals(0, items(0).length())
    }

    @Test
    fun receiptPrintDrawsTheNumberAddsTheQrOnlyWhenAskedAndClearsTheStoredNumber() {
        OrderService.putOrderNum(app, "r1", 1234)
        hold("""{"orderNum":1234,"orderId":77}""")
        val printables = printExtra()!!
        val image = (printables[0] as PrintableImage).bitmap
        // The number image is expected to have at least one black pixel on row 80.
        assertTrue((0 until image.width).any { x -> image.getPixel(x, 80) == Color.BLACK })
        // The third printable is the QR code, and it holds the status URL for order 77.
        assertEquals(Api.urlStatus(77), (printables[2] as PrintableBarcode).value)
        assertEquals(-1, OrderService.getOrderNum(app, "r1"))

        // With printQR off, only the number image remains.
        prefs.edit { putBoolean("printQR", false) }
        assertEquals(1, printExtra()!!.size)
    }

    @Test
    fun receiptWithoutOrderNumberIsSkipped() {
        // An empty extra and a JSON object without orderNum both lead to skip; result is reset
        // because the first call already left skip in it.
        hold("")
        printExtra()
        assertEquals("skip", result)
        hold("{}")
        result = null
        printExtra()
        assertEquals("skip", result)
    }

    @Test
    fun deletedReceiptRemovesItsOrder() {
        registered()
        Api.newItem(0)
        Api.newItem(0)
        OrderService.putOrderNum(app, "r1", 2)
        // The deleted-receipt broadcast for r1 makes the app look up stored number 2, remove order
        // 2 and forget the number, which leaves order 1 in progress.
        app.sendBroadcast(Intent(SellReceiptBroadcastReceiver.ACTION_RECEIPT_DELETED).setPackage(app.packageName).putExtra("receiptUuid", "r1"))
        idleUntil { itemNumbers(0) == listOf(1) && itemNumbers(1).isEmpty() }
        assertEquals(-1, OrderService.getOrderNum(app, "r1"))
    }

    @Test
    fun setupOpensTheSettingsWhoseSwitchesChangeWhatThePrintServiceReads() {
        ShadowBuild.setManufacturer("EVOTOR")
        val setup = Robolectric.buildActivity(EvotorSetupActivity::class.java).setup().get()
        // Tapping this records a started intent, which is then built into SettingsActivity by
        // hand.
        setup.findViewById<View>(R.id.evotorPrefferences).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        val screen = settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        // Each click flips a switch from its default. The read-back shows that printSlip and
        // printQR start on and powerDisplay starts off.
        listOf("printSlip", "printQR", "powerDisplay").forEach { screen.findPreference<SwitchPreferenceCompat>(it)!!.performClick() }
        assertEquals(listOf(false, false, true), listOf("printSlip", "printQR", "powerDisplay").map { prefs.getBoolean(it, false) })

        hold("""{"orderNum":3,"orderId":4}""")
        // With printQR now off, the print extra holds only the number image.
        assertEquals(1, printExtra()!!.size)
    }

    @Test
    fun powerPosOpensTheBoardFullScreenOnTheCustomerDisplay() {
        ShadowBuild.setManufacturer("FREESCALE")
        prefs.edit { putBoolean("powerDisplay", true) }
        val display = ShadowDisplayManager.addDisplay("w800dp-h480dp")
        // With a second display added and powerDisplay on, running the app's onCreate again must
        // start BoardActivity with options for that display.
        app.onCreate()
        val started = shadowOf(app).nextStartedActivityForResult
        assertEquals(BoardActivity::class.java.name, started.intent.component!!.className)
        // Building with the started options places the board on the launch display they carry.
        val board = Robolectric.buildActivity(BoardActivity::class.java, started.intent, started.options).setup().get()
        assertEquals(display, board.display!!.displayId)
        assertTrue(board.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }
}
