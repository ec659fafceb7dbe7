/*
 * Tests the kitchen screen against the test server. Orders with positions JSON are listed with a
 * table of names and quantities, and a swipe marks an order ready. Both a pull to refresh and an
 * update broadcast reload the list. order builds the positions JSON from name and quantity pairs
 * and creates an in-progress order with it.
 */
package ru.eldato.ordersboard

import android.content.Intent
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import ru.eldato.ordersboard.ui.KitchenActivity

class KitchenTest : TestBase() {

    private fun order(vararg positions: Pair<String, Int>) = Api.newItem(
        0, """{"positions": [${positions.joinToString { (name, quantity) -> """{"name": "$name", "quantity": $quantity}""" }}]}"""
    )

    @Test
    fun kitchenListsOrdersWithPositionsSwipesThemReadyAndRefreshes() {
        registered()
        order("Борщ" to 2, "Чай" to 1)
        order("Блины" to 3)
        Api.newItem(1)
        val kitchen = Robolectric.buildActivity(KitchenActivity::class.java).setup().get()
        val orders = kitchen.findViewById<RecyclerView>(R.id.orders)
        fun shown() = (0 until orders.childCount).map { orders.getChildAt(it).findViewById<TextView>(R.id.item).text.toString() }
        // Only in-progress orders are listed; ready order 3 does not appear.
        idleUntil { shown() == listOf("1", "2") }
        val table = orders.getChildAt(0).findViewById<TableLayout>(R.id.contentTable)
        val cells = (0 until table.childCount).flatMap { r -> (table.getChildAt(r) as TableRow).let { row -> (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() } } }
        // Cells are read row by row, name then quantity, so two positions give four cells.
        assertEquals(listOf("Борщ", "2", "Чай", "1"), cells)

        swipeCallback(orders).onSwiped(orders.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        // A left swipe moves order 1 to ready, next to order 3.
        idleUntil { itemNumbers(1) == listOf(1, 3) }

        order("Сырники" to 1)
        val swipeRefresh = kitchen.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // SwipeRefreshLayout has no public call that runs its refresh listener, so the private
        // field is read by reflection.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipeRefresh)
        (pull as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { shown() == listOf("2", "4") }

        order("Чай" to 2)
        // The broadcast names item 5 with status 0; the list must reload and the ding must play.
        app.sendBroadcast(Intent("${app.packageName}_UPDATE").putExtra("item", "5").putExtra("status", "0"))
        idleUntil { shown() == listOf("2", "4", "5") && ding in played }
    }
}
