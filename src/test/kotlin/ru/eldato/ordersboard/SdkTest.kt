/*
 * Checks the SDK broadcast interface. Each request carries a requestId, and the app answers with
 * an ACTION_RESPONSE broadcast that echoes it, together with success, item and status. The test
 * waits for each report before sending the next request, so report i always belongs to request i.
 */
package ru.eldato.ordersboard

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test

class SdkTest : TestBase() {

    @Test
    fun sdkBroadcastsAddAndMoveOrdersAndReport() {
        registered()
        val reports = broadcasts(ACTION_RESPONSE)
        fun send(action: String, requestId: String, configure: Intent.() -> Unit) =
            app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("requestId", requestId).apply(configure))
        fun report(i: Int) = reports[i].run {
            listOf(getStringExtra("requestId"), getBooleanExtra("success", false), getIntExtra("item", 0), getIntExtra("status", 0))
        }

        // On a fresh board the server numbers items from 1, so the first new item is 1 and the
        // second is 2.
        send(ACTION_NEW_ITEM, "a") { putExtra("extraData", """{"positions": []}""") }
        idleUntil { reports.size == 1 }
        send(ACTION_NEW_ITEM, "b") {}
        idleUntil { reports.size == 2 }
        send(ACTION_ORDER_READY, "c") { putExtra("item", 1) }
        idleUntil { reports.size == 3 }
        send(ACTION_ORDER_REMOVE, "d") { putExtra("item", 2) }
        idleUntil { reports.size == 4 }
        assertEquals(listOf("a", true, 1, 0), report(0))
        assertEquals(listOf("b", true, 2, 0), report(1))
        assertEquals(listOf("c", true, 1, 1), report(2))
        // The report gives status 99 for a removed item. The server deletes an item whose status
        // reaches 99, so status 0 is left empty and status 1 holds only item 1.
        assertEquals(listOf("d", true, 2, 99), report(3))
        assertEquals(listOf(1), itemNumbers(1))
        assertEquals(listOf<Int>(), itemNumbers(0))
    }
}
