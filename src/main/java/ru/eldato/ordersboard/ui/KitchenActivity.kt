/*
 * Shows kitchen orders from KitchenViewModel as swipeable cards, each listing positions with
 * quantities. ordersList feeds Adapter.swapData, and a left or right swipe removes a card locally
 * and sends a status change to Api. An update broadcast, received only between onResume and
 * onPause, triggers a refresh and may play a sound. Pull-to-refresh and onCreate also refresh, and
 * onDestroy records this screen as the last state.
 */
package ru.eldato.ordersboard.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.eldato.ordersboard.Api
import ru.eldato.ordersboard.BROADCAST_UPDATE
import ru.eldato.ordersboard.R

class KitchenActivity : AppCompatActivity() {

    private val viewModel by viewModels<KitchenViewModel>()

    /**
     * Holds its own copy of the orders; each bind rebuilds a card's table of positions from the
     * item's extra JSON and tags the card view with the item number for the swipe handler.
     */
    inner class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {

        // Converts 8 dp to pixels with rounding; at density 2.0 that is 8*2+1.5=17.5, truncated to
        // 17 px, used as padding on every table cell.
        private val textViewPadding = (8 * resources.displayMetrics.density + 1.5f).toInt()

        private val textViewSize = (18 * resources.displayMetrics.density + 1.5f).toInt()

        private var data: MutableList<Item> = arrayListOf()

        // Copies newData's elements into the adapter's own list and redraws everything, so later
        // deleteItem calls leave the caller's list untouched.
        fun swapData(newData: List<Item>) {
            data.clear()
            data.addAll(newData)
            notifyDataSetChanged()
        }

        // Removes one row with an animation; position must be a current index into data, otherwise
        // removeAt throws.
        fun deleteItem(position: Int) {
            data.removeAt(position)
            notifyItemRemoved(position)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemNum: TextView = itemView.findViewById(R.id.item)
            val tableContent: TableLayout = itemView.findViewById(R.id.contentTable)
            val itemCard: CardView = itemView.findViewById(R.id.itemCard)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_kitchen,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            data[position].let { item ->
                holder.itemCard.setCardBackgroundColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        when (item.status) {
                            // Status 0 shows the processing colour; every other status, including
                            // unknown ones, shows the ready colour.
                            0 -> R.color.colorProcessing
                            else -> R.color.colorReady
                        }
                    )
                )

                // Only the last three digits are shown, e.g. item 12345 displays 345.
                holder.itemNum.text = item.item.mod(1000).toString()

                // The full item number is kept as the tag; onSwiped reads it back as an Int for
                // the Api call.
                holder.itemView.tag = data[position].item

                // Recycled holders still carry rows from a previous item, so the table is cleared
                // before rows are added.
                holder.tableContent.removeAllViews()

                // A null extra leaves the table empty; a non-null extra must contain a positions
                // array whose entries each hold an integer quantity, or org.json throws.
                item.extra?.getJSONArray("positions")?.let { array ->
                    repeat(array.length()) {
                        val iObject = array.getJSONObject(it)
                        // A missing or JSON-null name becomes an empty cell rather than the text
                        // null.
                        val name = if(!iObject.isNull("name")) iObject.getString("name") else ""
                        val quantity = iObject.getInt("quantity")

                        holder.tableContent.addView(
                            TableRow(holder.itemView.context).apply {
                                layoutParams = TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT
                                )
                                // The name cell gets weight 1, so it takes the spare width and
                                // pushes the quantity to the row's end.
                                addView(
                                    TextView(holder.itemView.context).apply {
                                        setPadding(
                                            textViewPadding,
                                            textViewPadding,
                                            textViewPadding,
                                            textViewPadding
                                        )
                                        text = name
                                        textSize = 18f
                                        layoutParams = TableRow.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            1f
                                        )
                                    }
                                )
                                addView(
                                    TextView(holder.itemView.context).apply {
                                        setPadding(
                                            textViewPadding,
                                            textViewPadding,
                                            textViewPadding,
                                            textViewPadding
                                        )
                                        text = quantity.toString()
                                        textSize = 18f
                                        gravity = Gravity.END
                                        textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                                        layoutParams = TableRow.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                        )
                                    }
                                )
                            }
                        )
                    }
                }
            }
        }

    }

    /**
     * Connects the adapter to ItemTouchHelper; swipe directions come from the constructor, and
     * with dragDirs 0, as passed in onCreate, onMove is never reached.
     */
    class DragManageAdapter(private val adapter: Adapter, dragDirs: Int, swipeDirs: Int) :
        ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            viewHolder.let {
                val itemNum = it.itemView.tag as Int
                // The card disappears at once, before the server call finishes; the next refresh
                // replaces the list with whatever Api then returns.
                adapter.deleteItem(it.bindingAdapterPosition)
                GlobalScope.launch {
                    // Status 1 is sent for either swipe direction; direction is ignored.
                    Api.statusChange(itemNum, 1)
                }
            }
        }
    }

    /**
     * Any broadcast carrying extras refreshes the orders; a missing status extra or status "0"
     * also plays the ding sound.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.extras != null) {
                viewModel.refreshOrders()
                intent.getStringExtra("status").let {
                    if (it == null || it == "0") {
                        val mp = MediaPlayer.create(context, R.raw.ding)
                        // Each sound gets its own MediaPlayer, released when playback ends so each
                        // player frees its resources after playing.
                        mp.setOnCompletionListener { it.release() }
                        mp.start()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The action is the package name, an underscore and BROADCAST_UPDATE, so the sender must
        // build the same string; with onPause, updates arrive only while the screen is in front.
        registerReceiver(
            receiver,
            IntentFilter("${packageName}_$BROADCAST_UPDATE")
        )
    }

    override fun onPause() {
        unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kitchen)
        val orders = findViewById<RecyclerView>(R.id.orders)
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val placeholder = findViewById<View>(R.id.placeholder)

        orders.layoutManager = LinearLayoutManager(this)

        orders.adapter = Adapter()
        // Drag directions are 0 and swipes go both ways, so every swipe marks the swiped order
        // through DragManageAdapter.
        ItemTouchHelper(DragManageAdapter(orders.adapter as Adapter, 0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT))
            .attachToRecyclerView(orders)

        swipeRefresh.setOnRefreshListener {
            viewModel.refreshOrders()
        }

        // Each emission replaces the whole list, stops the refresh spinner and shows the
        // placeholder instead of the list when it is empty.
        viewModel.ordersList.observe(this, { ordersList ->
            (orders.adapter as Adapter).swapData(ordersList)
            swipeRefresh.isRefreshing = false
            if (ordersList.isNotEmpty()) {
                placeholder.visibility = View.GONE
                orders.visibility = View.VISIBLE
            } else {
                placeholder.visibility = View.VISIBLE
                orders.visibility = View.GONE
            }
        })

        viewModel.refreshOrders()
    }

    override fun onDestroy() {
        // Stores this screen's StateResult ordinal under lastState; apply writes asynchronously,
        // so it does not block teardown.
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putInt("lastState", StateResult.KITCHEN.ordinal)
            .apply()
        super.onDestroy()
    }

}
