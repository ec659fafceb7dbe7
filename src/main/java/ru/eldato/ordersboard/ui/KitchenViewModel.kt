/*
 * Fetches kitchen items off the main thread and publishes them through a read-only LiveData that
 * the UI observes.
 */
package ru.eldato.ordersboard.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.eldato.ordersboard.Api

class KitchenViewModel : ViewModel() {

    private val _ordersList = MutableLiveData<List<Item>>()
    val ordersList: LiveData<List<Item>> = _ordersList

    fun refreshOrders(): Job {
        return GlobalScope.launch {
            // postValue is used rather than setValue because this coroutine does not run on the
            // main thread.
            _ordersList.postValue(Api.getItems(0))
        }
    }
}
