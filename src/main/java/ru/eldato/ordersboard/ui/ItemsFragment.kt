/*
 * Shows the orders that have one status, taken from the fragment arguments, as a grid of cards
 * that does not scroll. Each list the view model publishes is diffed into the adapter, and a
 * broadcast whose action is the package name plus "_" plus BROADCAST_UPDATE asks the view model to
 * reload. Swiping a card removes it from the list at once and sends a status change in the
 * background. The direction that toggles the status between 0 and 1 sends that status, and any
 * other allowed direction sends 99. Orientation and status set the grid shape, the item limit, the
 * allowed swipes and which buttons show.
 */
package ru.eldato.ordersboard.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.evotor.framework.device.display.DisplayApi
import ru.eldato.ordersboard.Api
import ru.eldato.ordersboard.BROADCAST_UPDATE
import ru.eldato.ordersboard.R
import ru.eldato.ordersboard.isEvotor
import ru.eldato.ordersboard.isPower
import ru.eldato.ordersboard.isTV

internal const val ARG_STATUS = "status"

class ItemsFragment : Fragment() {

    private val viewModel: ItemsViewModel by viewModels()
    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so the two calls must stay
     * paired.
     */
    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.update()
        }
    }

    /**
     * True only when isPower holds and DisplayApi reports this activity on the customer screen. It
     * is false when the context is null.
     */
    private fun customerDisplay(): Boolean {
        if (context?.isPower() == true) {
            return DisplayApi.isActivityOnCustomerScreen(requireActivity())
        }
        return false
    }

    companion object {
        /**
         * The status stored here is read back in onCreate.
         */
        @JvmStatic
        fun newInstance(status: Int) =
            ItemsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_STATUS, status)
                }
            }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, status keeps the view model's default. If that is null, the caption
        // falls back to index 0 and both swipe choices fall to 0, so no swipe is enabled.
        arguments?.let {
            viewModel.status = it.getInt(ARG_STATUS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_items, container, false)
    }

    override fun onDestroyView() {
        // Each view recreation registers the receiver again in onViewCreated, so it must be
        // removed here first.
        context?.unregisterReceiver(receiver)
        super.onDestroyView()
    }

    class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val item: TextView = itemView.findViewById(R.id.item)
        }

        /**
         * Kept in arrival order: inserts always append, and nothing sorts the list.
         */
        private val mValues: MutableList<Item> = mutableListOf()

        /**
         * Diffs by Item equality with set subtraction, so duplicates collapse. For example,
         * current [A, B] and new [B, C] delete A and then append C, and B keeps its position.
         */
        fun swapData(newData: List<Item>) {
            val toBeDeleted = mValues.subtract(newData)
            val toBeInserted = newData.subtract(mValues)
            // Deletions go through the item number, not Item equality, and remove the last card
            // with that number.
            toBeDeleted.forEach { deleteItem(it.item) }
            toBeInserted.forEach { insertItem(it) }
        }

        /**
         * Also called from swipes, where the position comes from the swiped holder.
         */
        fun deletePosition(position: Int) {
            mValues.removeAt(position)
            notifyItemRemoved(position)
        }

        private fun deleteItem(item: Int) {
            // A result of -1 (no match) is skipped, so a card already removed by a swipe causes no
            // error.
            val pos = mValues.indexOfLast { it.item == item }
            if (pos >= 0)
                deletePosition(pos)
        }

        private fun insertItem(item: Item) {
            mValues.add(item)
            notifyItemInserted(mValues.size - 1)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_view, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Only the last three digits are shown: 1234 shows as "234". Kotlin mod with a
            // positive divisor never returns a negative value.
            holder.item.text = mValues[position].item.mod(1000).toString()
            // The cast requires item_view's root to be a CardView. Status 0 gets the processing
            // color, and every other status gets the ready color.
            holder.itemView.let{
                (it as CardView).setCardBackgroundColor(
                    ContextCompat.getColor(it.context,
                        if (mValues[position].status == 0) R.color.colorProcessing else R.color.colorReady
                    )
                )
            }
            // The full item number is stored in the tag, so onSwiped can read it without the
            // adapter's list.
            holder.itemView.tag = mValues[position].item
        }

        override fun getItemCount(): Int  = mValues.size
    }

    /**
     * It is built with drag directions 0, so onMove is never reached by a drag.
     */
    class DragManageAdapter(private val adapter: Adapter,
                            context: Context,
                            dragDirs: Int,
                            swipeDirs: Int,
                            private val toggleStatus: Int,
                            private val directionToToggle: Int,
    ) :
        ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The tag is read before deletePosition, while the holder is still bound.
            val itemId = viewHolder.itemView.tag as Int
            // The card is removed before the server call. If a later update still contains the
            // item, swapData appends it again.
            adapter.deletePosition(viewHolder.bindingAdapterPosition)
            // GlobalScope is not tied to the fragment, so the request continues after the view is
            // destroyed.
            GlobalScope.launch {
                // For status 0 in portrait, DOWN sends 1, while LEFT or RIGHT sends 99.
                Api.statusChange(itemId,
                    if (direction == directionToToggle) toggleStatus else 99
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Orientation is null if there is no activity. That case counts as not landscape and not
        // portrait, so it gives a vertical grid with 6 columns and limit 16.
        val orientation = activity?.resources?.configuration?.orientation
        val gridOrientation =
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL
        val columnCount = if (orientation == Configuration.ORIENTATION_PORTRAIT) 4 else 6
        // False on TV and true otherwise, including when the context is null.
        viewModel.controller = context?.isTV() != true
        viewModel.limit = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 30 else 16

        // caption
        val caption = requireView().findViewById<TextView>(R.id.caption)
        // Throws if status is outside the bounds of the statuses array.
        caption.text = view.context.resources.getStringArray(R.array.statuses)[viewModel.status ?: 0]

        // list
        requireView().findViewById<RecyclerView>(R.id.itemsList).layoutManager =
            object : GridLayoutManager(context, columnCount, gridOrientation, false) {
                // With scrolling off, only the cards that fit are visible. The limit set above
                // caps how many are loaded.
                override fun canScrollVertically(): Boolean {
                    return false
                }
                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }
        requireView().findViewById<RecyclerView>(R.id.itemsList).adapter = Adapter()
        requireView().findViewById<RecyclerView>(R.id.itemsList).isNestedScrollingEnabled = false

        // swipe: one direction toggles the status, the others send status 99
        val swipeFlags = when {
            // Each set holds the toggle direction and the two sideways directions. The direction
            // opposite the toggle is left out, so it cannot be swiped.
            viewModel.status == 0 && orientation == Configuration.ORIENTATION_PORTRAIT ->
                ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            viewModel.status == 1 && orientation == Configuration.ORIENTATION_PORTRAIT ->
                ItemTouchHelper.UP or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            viewModel.status == 0 && orientation == Configuration.ORIENTATION_LANDSCAPE ->
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.RIGHT
            viewModel.status == 1 && orientation == Configuration.ORIENTATION_LANDSCAPE ->
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT
            else -> 0
        }
        val toggleDirection = when {
            viewModel.status == 0 && orientation == Configuration.ORIENTATION_PORTRAIT -> ItemTouchHelper.DOWN
            viewModel.status == 1 && orientation == Configuration.ORIENTATION_PORTRAIT -> ItemTouchHelper.UP
            viewModel.status == 0 && orientation == Configuration.ORIENTATION_LANDSCAPE -> ItemTouchHelper.RIGHT
            viewModel.status == 1 && orientation == Configuration.ORIENTATION_LANDSCAPE -> ItemTouchHelper.LEFT
            else -> 0
        }
        // toggleStatus flips status 0 to 1, and any other status becomes 0.
        val callback = DragManageAdapter(
            requireView().findViewById<RecyclerView>(R.id.itemsList).adapter as Adapter,
            view.context, 0, swipeFlags, if (viewModel.status == 0) 1 else 0, toggleDirection
        )
        val helper = ItemTouchHelper(callback)
        helper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.itemsList))

        // load data
        viewModel.items.observe(viewLifecycleOwner) {
            (requireView().findViewById<RecyclerView>(R.id.itemsList).adapter as Adapter).swapData(it)
        }
        // This is the first load. Later loads come from the receiver registered below.
        viewModel.update()

        context?.registerReceiver(receiver, IntentFilter("${context?.packageName}_$BROADCAST_UPDATE"))

        // buttons
        requireView().findViewById<FloatingActionButton>(R.id.buttonAdd).visibility =
            if (context?.let { it.isTV() || it.isEvotor() } != false || viewModel.status != 0) View.GONE else View.VISIBLE
        // Hidden on TV, when the context is null, when the status is not 1, or on the customer
        // screen.
        requireView().findViewById<FloatingActionButton>(R.id.buttonClearAll).visibility =
            if (context?.isTV() != false || viewModel.status != 1 || customerDisplay()) View.GONE else View.VISIBLE
        // It is registered on the activity again each time the view is created.
        val activityLauncher = activity
            ?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The "content" extra is passed on even when it is null.
                viewModel.newItem(result.data?.getStringExtra("content"))
            }
        }
        requireView().findViewById<FloatingActionButton>(R.id.buttonAdd).setOnClickListener {
            activityLauncher?.launch(Intent(context, NewOrderActivity::class.java))
        }
        requireView().findViewById<FloatingActionButton>(R.id.buttonClearAll).setOnClickListener {
            viewModel.dropItems()
        }
    }
}
