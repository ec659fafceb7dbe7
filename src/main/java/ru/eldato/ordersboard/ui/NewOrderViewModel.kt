/*
 * Holds the positions of an order being edited as a JSON array of objects with a name and a
 * quantity. The array starts with one unnamed position of quantity 1, and callers address entries
 * by index.
 */
package ru.eldato.ordersboard.ui

import androidx.lifecycle.ViewModel
import org.json.JSONArray
import org.json.JSONObject

class NewOrderViewModel : ViewModel() {

    val orderPositions: JSONArray = JSONArray().apply {
        put(newPosition())
    }

    private fun newPosition() : JSONObject {
        return JSONObject().apply {
            // In org.json, putting null removes the key, so a new position has no name entry until
            // setName is called.
            put("name", null)
            put("quantity", 1)
        }
    }

    fun deletePosition(position: Int) {
        orderPositions.remove(position)
    }

    fun setName(position: Int, newName: String) {
        val nameQuantity = orderPositions.getJSONObject(position)
        nameQuantity.remove("name")
        nameQuantity.put("name", newName)
        orderPositions.put(position, nameQuantity)
    }

    fun setQuantity(position: Int, newQuantity: Int) {
        val nameQuantity = orderPositions.getJSONObject(position)
        nameQuantity.remove("quantity")
        nameQuantity.put("quantity", newQuantity)
        orderPositions.put(position, nameQuantity)
    }

    fun addPosition() : Int {
        // The old length becomes the new index: with 2 positions the added one sits at index 2.
        val newIndex = orderPositions.length()
        orderPositions.put(newPosition())
        return newIndex
    }

}
