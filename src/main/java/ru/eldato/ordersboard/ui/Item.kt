/*
 * Holds a number, a status and optional JSON; equality and hashing use only the number.
 */
package ru.eldato.ordersboard.ui

import org.json.JSONObject

data class Item(
    val item: Int,
    val status: Int,
    val extra: JSONObject?
) {
    override fun equals(other: Any?): Boolean =
        other is Item && item == other.item

    override fun hashCode() = item
}
