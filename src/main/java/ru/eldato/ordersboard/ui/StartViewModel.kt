/*
 * Works out from Api.getSlotInfo where the start flow should go and exposes each outcome as
 * LiveData. The work runs in GlobalScope coroutines, so results are set with postValue, which
 * delivers them to observers on the main thread. checkState picks the menu, the PIN screen, the
 * board or the remembered state by scanning the slot's devices list. The other calls each post a
 * single Api result. observeNew lets screens react only to values posted after they subscribe.
 */
package ru.eldato.ordersboard.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.eldato.ordersboard.Api
import ru.eldato.ordersboard.isTV
import ru.eldato.ordersboard.ui.StateResult.BOARD
import ru.eldato.ordersboard.ui.StateResult.MENU
import ru.eldato.ordersboard.ui.StateResult.PIN

class StartViewModel(application: Application) : AndroidViewModel(application) {

    private val _stateResult = MutableLiveData<StateResult>()
    val stateResult: LiveData<StateResult> = _stateResult

    private val _pin = MutableLiveData<String>()
    val pin: LiveData<String> = _pin

    private val _slotInfo = MutableLiveData<JSONObject?>()
    val slotInfo: LiveData<JSONObject?> = _slotInfo

    private val _slotItems = MutableLiveData<JSONObject?>()
    val slotItems: LiveData<JSONObject?> = _slotItems

    val context: Context get() = getApplication<Application>()

    /**
     * Maps the stored ordinal under "lastState" back to the enum; with nothing stored it falls
     * back to BOARD, ordinal 0.
     */
    private val lastState: StateResult
        get() = StateResult
            .values()[
            PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(
                    "lastState",
                    BOARD.ordinal
                )
        ]

    /**
     * No slot info gives MENU; a null or missing "slot" gives PIN on a TV and MENU elsewhere. With
     * a slot, a TV goes to BOARD only if a controller is linked, else PIN; any other device
     * restores lastState if the slot has a TV, else MENU. Example: a phone whose slot devices have
     * types [1, 0] gets lastState.
     */
    fun checkState() =
        GlobalScope.launch {
            val slotInfo = Api.getSlotInfo()
            if (slotInfo != null) {
                if (slotInfo.isNull("slot")) {
                    _stateResult.postValue(
                        if (context.isTV()) PIN
                        else MENU
                    )
                } else if (context.isTV()) {
                    if (slotHaveController(slotInfo))
                        _stateResult.postValue(BOARD)
                    else _stateResult.postValue(PIN)
                } else if (slotHaveTV(slotInfo))
                    _stateResult.postValue(lastState)
                else _stateResult.postValue(MENU)
            } else _stateResult.postValue(MENU)
        }

    /**
     * Stops at the first device of type 0; an empty devices array gives false. Example: types [2,
     * 0, 1] end the scan at index 1 with true.
     */
    private fun slotHaveTV(slotInfo: JSONObject): Boolean {
        var haveTV = false
        with(slotInfo) {
            val j = getJSONArray("devices")
            val n = j.length()
            if (n > 0) {
                var i = 0
                do {
                    val deviceInfo = j.getJSONObject(i)
                    haveTV = deviceInfo.getInt("type") == 0
                } while (!haveTV && ++i < n)
            }
        }
        return haveTV
    }

    /**
     * Same scan as slotHaveTV but matches any type above 0, so [0, 0, 3] gives true at index 2 and
     * [0] gives false.
     */
    private fun slotHaveController(slotInfo: JSONObject): Boolean {
        var haveController = false
        with(slotInfo) {
            val j = getJSONArray("devices")
            val n = j.length()
            if (n > 0) {
                var i = 0
                do {
                    val deviceInfo = j.getJSONObject(i)
                    haveController = deviceInfo.getInt("type") > 0
                } while (!haveController && ++i < n)
            }
        }
        return haveController
    }

    fun getDevicePIN() =
        GlobalScope.launch {
            val pin = Api.getPIN()
            // A null or empty PIN is dropped, so pin observers only see usable values.
            if (!pin.isNullOrEmpty()) _pin.postValue(pin)
        }

    fun connectDevice(pin: String) =
        GlobalScope.launch {
            // Posts the connect result as is, null included, so slotInfo observers must handle a
            // missing object.
            _slotInfo.postValue(
                Api.deviceConnect(pin)
            )
        }

    fun clearBoard() =
        GlobalScope.launch {
            // As in connectDevice, the Api result is posted unchanged, null included.
            _slotItems.postValue(
                Api.boardClear()
            )
        }
}

/**
 * Observes only the results posted from now on. LiveData hands its last value to every new
 * observer, so a screen created again would act once more on a result already handled.
 */
fun <T> LiveData<T>.observeNew(owner: LifecycleOwner, observer: (T) -> Unit) {
    // True when a value already exists, so the first delivery, which replays it, is swallowed and
    // later posts reach the observer; a null current value counts as none.
    var handled = value != null
    observe(owner) { if (handled) handled = false else observer(it) }
}
