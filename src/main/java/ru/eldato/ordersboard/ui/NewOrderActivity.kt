/*
 * Edits a draft order held in NewOrderViewModel, whose orderPositions JSON array outlives
 * recreation while the rows do not. Adding or deleting a position goes to the view model first,
 * and then showPositions rebuilds every row from the array. Typed text is written straight into
 * the view model field by field. Done wraps the array in a JSON object and returns it as a string
 * result.
 */
package ru.eldato.ordersboard.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import org.json.JSONObject
import ru.eldato.ordersboard.R

/**
 * The order form: each position has a name and a quantity. Done returns the order as the extra
 * "content" = {"positions": [...]}; Back cancels.
 */
class NewOrderActivity : AppCompatActivity() {

    private val viewModel: NewOrderViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_order)
        showPositions()

        findViewById<Button>(R.id.buttonAddPosition).setOnClickListener {
            viewModel.addPosition()
            showPositions()
        }
        findViewById<Button>(R.id.buttonDone).setOnClickListener {
            val content = JSONObject().put("positions", viewModel.orderPositions)
            setResult(RESULT_OK, Intent().putExtra("content", content.toString()))
            finish()
        }
    }

    private fun showPositions() {
        val positions = findViewById<LinearLayout>(R.id.positions)
        positions.removeAllViews()
        // Each row's listeners capture its index i, which is why all rows are rebuilt after a
        // delete: the rows after the deleted one shift down by one.
        for (i in 0 until viewModel.orderPositions.length()) {
            val position = viewModel.orderPositions.getJSONObject(i)
            val row = layoutInflater.inflate(R.layout.item_position, positions, false)
            row.findViewById<EditText>(R.id.positionName).apply {
                // setText runs before the listener is attached, so filling a row does not write
                // back into the view model.
                setText(position.optString("name"))
                doAfterTextChanged { viewModel.setName(i, it.toString()) }
            }
            row.findViewById<EditText>(R.id.positionQuantity).apply {
                setText(position.getInt("quantity").toString())
                // A quantity that does not parse, such as an empty field, is stored as 0.
                doAfterTextChanged { viewModel.setQuantity(i, it.toString().toIntOrNull() ?: 0) }
            }
            row.findViewById<Button>(R.id.buttonDeletePosition).setOnClickListener {
                viewModel.deletePosition(i)
                showPositions()
            }
            positions.addView(row)
        }
    }
}
