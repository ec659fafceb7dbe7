/*
 * Exercises the board screens of a registered phone against the test server: BoardActivity with
 * its two ItemsFragment panes, the new-order form, the menu's clear action, ItemsViewModel and the
 * list adapter. Tests seed orders through Api.newItem, whose first argument is the status: 0 for
 * in progress and 1 for ready, as openBoard shows. They then drive the UI and wait with idleUntil
 * until the lists match. Server state is read back with itemNumbers and items, so each check
 * covers the whole round trip and not only the views.
 */
package ru.eldato.ordersboard

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.eldato.ordersboard.ui.BoardActivity
import ru.eldato.ordersboard.ui.BottomQuestionFragment
import ru.eldato.ordersboard.ui.Item
import ru.eldato.ordersboard.ui.ItemsFragment
import ru.eldato.ordersboard.ui.ItemsViewModel
import ru.eldato.ordersboard.ui.MenuFragment
import ru.eldato.ordersboard.ui.NewOrderActivity
import ru.eldato.ordersboard.ui.StartActivity

class BoardTest : TestBase() {

    /**
     * Set by openBoard, or replaced after a recreate, so the pane helpers read the current
     * activity.
     */
    private lateinit var board: BoardActivity

    /** A registered phone with orders 1, 2 in progress and 3 ready, and its board open. */
    private fun openBoard(): ActivityController<BoardActivity> {
        registered()
        // The server numbers orders in order of creation, so these become orders 1, 2 and 3.
        Api.newItem(0)
        Api.newItem(0)
        Api.newItem(1)
        val controller = Robolectric.buildActivity(BoardActivity::class.java).setup()
        board = controller.get()
        // Items reach the lists asynchronously, so this waits until both RecyclerViews have laid
        // out their cards.
        idleUntil { shown(R.id.leftScreen) == listOf("1", "2") && shown(R.id.rightScreen) == listOf("3") }
        return controller
    }

    private fun pane(id: Int) = board.findViewById<View>(id)

    private fun list(id: Int) = pane(id).findViewById<RecyclerView>(R.id.itemsList)

    /**
     * Reads the numbers from the cards laid out as children, not from the adapter, so only rows on
     * screen count.
     */
    private fun shown(id: Int) = list(id).let { l -> (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.item).text.toString() } }

    @Test
    fun boardShowsOrdersInProgressLeftAndReadyRightAndRefreshesOnPush() {
        openBoard()
        assertEquals("Готовится", pane(R.id.leftScreen).findViewById<TextView>(R.id.caption).text)
        assertEquals(board.getColor(R.color.colorProcessing), (list(R.id.leftScreen).getChildAt(0) as CardView).cardBackgroundColor.defaultColor)
        assertEquals(board.getColor(R.color.colorReady), (list(R.id.rightScreen).getChildAt(0) as CardView).cardBackgroundColor.defaultColor)
        Api.newItem(0)
        // Sends the same update broadcast a push would cause; order 4 must then appear in the left
        // pane without reopening the board.
        app.sendBroadcast(android.content.Intent("${app.packageName}_UPDATE"))
        idleUntil { shown(R.id.leftScreen) == listOf("1", "2", "4") }
    }

    @Test
    fun recreatedBoardKeepsOneListPerPane() {
        // recreate() rebuilds the activity; a fragment count other than 2 would mean the panes
        // added their fragments again on top of the restored ones.
        board = openBoard().recreate().get()
        idleUntil { shown(R.id.leftScreen) == listOf("1", "2") && shown(R.id.rightScreen) == listOf("3") }
        assertEquals(2, board.supportFragmentManager.fragments.filterIsInstance<ItemsFragment>().size)
    }

    @Test
    fun swipeTogglesTheStatusOneWayAndRemovesTheOrderTheOthers() {
        openBoard()
        val left = list(R.id.leftScreen)
        // Expected outcome: order 2 swiped down moves to ready, order 1 swiped left is deleted,
        // and ready order 3 swiped up moves back to in progress, leaving 3 in progress and 2
        // ready.
        swipeCallback(left).onSwiped(left.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.DOWN)
        swipeCallback(left).onSwiped(left.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        val right = list(R.id.rightScreen)
        swipeCallback(right).onSwiped(right.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.UP)
        idleUntil { itemNumbers(0) == listOf(3) && itemNumbers(1) == listOf(2) }
    }

    @Test
    fun newOrderFromTheFormReachesTheServerWithItsPositions() {
        openBoard()
        // Only the in-progress pane offers adding; in the same way, only the ready pane shows
        // clear-all.
        assertEquals(View.GONE, pane(R.id.rightScreen).findViewById<View>(R.id.buttonAdd).visibility)
        pane(R.id.leftScreen).findViewById<View>(R.id.buttonAdd).performClick()
        val request = shadowOf(board).nextStartedActivityForResult
        // Robolectric does not launch started activities itself, so the form is built by hand from
        // the captured intent.
        val form = Robolectric.buildActivity(NewOrderActivity::class.java, request.intent).setup().get()
        val positions = form.findViewById<LinearLayout>(R.id.positions)
        fun fill(row: Int, name: String, quantity: String) = positions.getChildAt(row).run {
            findViewById<EditText>(R.id.positionName).setText(name)
            findViewById<EditText>(R.id.positionQuantity).setText(quantity)
        }
        fill(0, "Капучино", "2")
        form.findViewById<View>(R.id.buttonAddPosition).performClick()
        fill(1, "Пончик", "1")
        form.findViewById<View>(R.id.buttonAddPosition).performClick()
        fill(2, "Круассан", "3")
        // Deleting row 1 drops Пончик, so the result holds only the first and third positions.
        positions.getChildAt(1).findViewById<View>(R.id.buttonDeletePosition).performClick()
        form.findViewById<View>(R.id.buttonDone).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)

        // Feeds the form's result back to the board, which then creates order 4 with the positions
        // as its extra.
        shadowOf(board).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).resultIntent)
        idleUntil { itemNumbers(0) == listOf(1, 2, 4) }
        assertEquals(
            """[{"name":"Капучино","quantity":2},{"name":"Круассан","quantity":3}]""",
            items(0).getJSONObject(2).getJSONObject("extra").getJSONArray("positions").toString()
        )
    }

    @Test
    fun clearAllRemovesTheReadyOrders() {
        openBoard()
        assertEquals(View.GONE, pane(R.id.leftScreen).findViewById<View>(R.id.buttonClearAll).visibility)
        pane(R.id.rightScreen).findViewById<View>(R.id.buttonClearAll).performClick()
        idleUntil { itemNumbers(1).isEmpty() }
        assertEquals(listOf(1, 2), itemNumbers(0))
    }

    @Test
    fun menuClearsTheBoardAfterConfirmationAndOpensIt() {
        registered()
        Api.newItem(0)
        Api.newItem(1)
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        val activity = controller.get()
        // With a registered device, the start screen settles on the menu fragment.
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.screen) is MenuFragment }
        activity.findViewById<View>(R.id.buttonClear).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("clearRequest")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("clearRequest") as BottomQuestionFragment
        // One in-progress and one ready order still exist while the sheet is open; asking alone
        // clears nothing.
        assertEquals(listOf(0, 1).map { itemNumbers(it).size }, listOf(1, 1))
        sheet.requireView().findViewById<View>(R.id.buttonPositive).performClick()
        idleUntil { shadowOf(activity).nextStartedActivity?.component?.className == BoardActivity::class.java.name }
        assertEquals(listOf(0, 1).map { itemNumbers(it).size }, listOf(0, 0))
        // The menu created again does not act on the clear once more.
        controller.recreate()
        repeat(20) { idleUntil { true } }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun itemsViewModelKeepsTheFirstOrdersOnAControllerAndTheLastOnATv() {
        registered()
        repeat(5) { Api.newItem(0) }
        // Five in-progress orders with limit 3: as a controller the view model keeps 1, 2, 3, and
        // with controller set to false it keeps the last three, 3, 4, 5.
        val viewModel = ItemsViewModel().apply { status = 0; limit = 3 }
        viewModel.update()
        idleUntil { viewModel.items.value?.map { it.item } == listOf(1, 2, 3) }
        viewModel.controller = false
        viewModel.update()
        idleUntil { viewModel.items.value?.map { it.item } == listOf(3, 4, 5) }
    }

    @Test
    fun swapDataKeepsTheCardsThatStay() {
        val adapter = ItemsFragment.Adapter()
        val changes = mutableListOf<String>()
        // The first swap fills the adapter before the observer is registered, so only the second
        // swap is recorded.
        adapter.swapData(listOf(Item(1, 0, null), Item(2, 0, null), Item(3, 0, null)))
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { changes += "+$positionStart" }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { changes += "-$positionStart" }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { changes += "~$positionStart" }
        })
        // From 1, 2, 3 to 2, 3, 4: only the removal at position 0 and the insertion at position 2
        // are expected, so order 2 keeps its card even though its second field changed.
        adapter.swapData(listOf(Item(2, 1, null), Item(3, 0, null), Item(4, 0, null)))
        assertEquals(listOf("-0", "+2"), changes)
        assertEquals(3, adapter.itemCount)
    }
}
