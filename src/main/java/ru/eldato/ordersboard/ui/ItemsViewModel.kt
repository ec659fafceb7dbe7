/*
 * Loads items of one status from Api on background coroutines and publishes them through items;
 * status, limit and controller are read when update runs.
 */
package ru.eldato.ordersboard.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.eldato.ordersboard.Api

class ItemsViewModel : ViewModel() {

    var status: Int? = null

    private val _items = MutableLiveData<List<Item>>()

    val items: LiveData<List<Item>> = _items

    var limit: Int = 16

    var controller: Boolean = true

    fun update() = GlobalScope.launch {
        Api.getItems(status ?: 0).let {
            // postValue works off the main thread; with limit 16, true keeps the first 16, false
            // the last 16.
            _items.postValue(if (controller) it.take(limit) else it.takeLast(limit))
        }
    }

    fun newItem(extra: String?) = GlobalScope.launch {
        Api.newItem(status ?: 0, extra)
    }

    fun changeStatus(item: Int, newStatus: Int) = GlobalScope.launch {

    }

    fun dropItems() = GlobalScope.launch {
        Api.statusChange(Api.getItems(status ?: 1), 99)
    }

}
