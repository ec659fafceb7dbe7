package ru.eldato.ordersboard

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.eldato.ordersboard.ui.Item

// The system property "ordersboard.host" points the API at another server.
private val HOST: String get() = System.getProperty("ordersboard.host") ?: "https://api.queue-display.example"
private const val BEARER = "YOUR_API_TOKEN"

/**
 * Api appends this to "ru.eldato.ordersboard_" to build the error broadcast action.
 */
const val API_ERROR = "API_ERROR"

/**
 * Every member reads or writes context, so it must be assigned before first use. Otherwise
 * lateinit access throws UninitializedPropertyAccessException. All requests below use blocking
 * Fuel calls, so callers must run them off the main thread.
 */
object Api {
    lateinit var context: Context
    // Stored in the default SharedPreferences
    var deviceId: String?
        get() = PreferenceManager.getDefaultSharedPreferences(context).getString("deviceId", null)
        set(value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit {
                putString("deviceId", value)
            }
        }

    /**
     * This is a separate FuelManager instance, so settings on the shared FuelManager.instance do
     * not apply to these requests.
     */
    private val fuelManager = FuelManager()

    /**
     * Queries the API Error object from error message into API_ERROR Broadcast
     */
    private fun apiError(response: Response) {
        // A body that is not JSON yields a null message rather than an exception.
        val errJson: JSONObject? = try {
            JSONObject(response.body().asString("application/json; charset=utf-8"))
        } catch (e: JSONException) {
            null
        }
        val msg = when {
            // Fuel reports -1 when no HTTP response was received, so this case gets the
            // no-internet text instead of the body's message.
            response.statusCode == -1 -> context.getString(R.string.errNoInternet)
            // optString returns an empty string when the error object has no "message" key.
            errJson != null -> errJson.optString("message")
            else -> null
        }
        // Receivers listen for this action, built from the API_ERROR constant, and read the
        // "status" and "message" extras.
        val intent = Intent("ru.eldato.ordersboard_$API_ERROR").apply {
            putExtra("status", response.statusCode)
            putExtra("message", msg)
        }
        context.sendBroadcast(intent)
    }
    /**
     * Sends an Error Intent in case we cannot register the device
     */
    private fun deviceCannotInitialized(debugInfo: String? = null) {
        // The status is always 400 here, whatever the cause. The "debug" extra may be null.
        val intent = Intent("ru.eldato.ordersboard_$API_ERROR").apply {
            putExtra("status", 400)
            putExtra("message", context.getString(R.string.msgDeviceNotSupported))
            putExtra("debug", debugInfo)
        }
        context.sendBroadcast(intent)
    }
    /**
     * Sends an Error Intent in case an item is created on a device that is not registered yet.
     */
    private fun deviceNotInitialized() {
        // A status of 426 paired with a retry message marks this case apart from the other local
        // errors.
        val intent = Intent("ru.eldato.ordersboard_$API_ERROR").apply {
            putExtra("status", 426)
            putExtra("message", context.getString(R.string.msgTryAgain))
        }
        context.sendBroadcast(intent)
    }
    /**
     * Registers a new device in the API service. Retrieves {deviceId} value, which is needed for almost
     * every other API call to function.
     */
    fun initDevice(fcmToken: String?) {
        val deviceType = when {
            context.isTV() -> 0
            context.isEvotor() -> 2
            else -> 1
        }
        val deviceName = Build.MANUFACTURER + " " + Build.MODEL
        // Types 0 and 1 cannot register without a token, so in deviceConnect's initDevice(null)
        // call only type 2 can succeed.
        if (deviceType in listOf(0,1)) {
            // Every device type except Evotor needs an FCM token
            if (fcmToken.isNullOrEmpty()) return deviceCannotInitialized("deviceType = $deviceType fcmToken isNullOrEmpty")
        }
        val (_, response, result) = fuelManager.put(
            "$HOST/newdevice",
            listOf(
                "type" to deviceType,
                "fmcid" to fcmToken,
                "name" to deviceName
            )
        )
            .authentication().bearer(BEARER)
            .responseJson()

        when (result) {
            is Result.Success -> {
                // Successful: save deviceId
                val id = result.get().obj().optString("deviceid", null)
                // A success without "deviceid" leaves the stored id unchanged and sends no
                // broadcast.
                if (!id.isNullOrEmpty()) deviceId = id
            }
            is Result.Failure -> apiError(response) // Error
        }
    }
    /**
     * Return list of all items with [status]
     */
    fun getItems(status: Int): List<Item> {
        // Without a registered id no request is made and the result is empty, with no broadcast.
        if (deviceId.isNullOrEmpty()) return listOf()
        val (_, response, result) = fuelManager.get(
            "$HOST/items",
            listOf(
                "device" to deviceId,
                "status" to status
            )
        )
            .authentication().bearer(BEARER)
            .responseJson()
        return when (result) {
            is Result.Success -> {
                result.get().obj().getJSONArray("items")
                .let {arr ->
                    mutableListOf<Item>().apply {
                        for (i in 0 until arr.length()) {
                            arr.getJSONObject(i).run {
                                // Each entry must carry integer "item" and "status", since getInt
                                // throws otherwise. "extra" is null when absent.
                                Item(getInt("item"), getInt("status"), optJSONObject("extra"))
                            }.let { add(it) }
                        }
                        // The list is ordered by ascending item number, for example items 7, 3, 5
                        // become 3, 5, 7.
                        if (size > 1) sortBy { it.item }
                    }
                }

            }
            is Result.Failure -> {
                apiError(response)
                listOf()
            }
        }
    }
    /**
     * Changes status of one item
     */
    fun statusChange(item: Int, newStatus: Int): Boolean {
        // The single-item form still sends a one-element array, the same shape as the batch form.
        val body = JSONArray().put(JSONObject().apply {
            // If deviceId is null, org.json's put drops the "device" key instead of storing null.
            put("device", deviceId)
            put("item", item)
            put("status", newStatus)
        })
        val (_, response, result) = fuelManager.post("$HOST/status")
            .authentication().bearer(BEARER)
            .body(body.toString())
            .response()
        when (result) {
            is Result.Success -> {}
            is Result.Failure -> {
                apiError(response)
                return false
            }
        }
        return true
    }
    /**
     * Changes status of multiple items
     */
    fun statusChange(items: List<Item>, newStatus: Int): Boolean {
        // An empty list posts "[]". The result is true only when the request succeeds.
        val body = JSONArray()
        items.forEach { item ->
            body.put(JSONObject().apply {
                put("device", deviceId)
                put("item", item.item)
                put("status", newStatus)
            })
        }
        val (_, response, result) = fuelManager.post("$HOST/status")
            .authentication().bearer(BEARER)
            .body(body.toString())
            .response()
        when (result) {
            is Result.Success -> {}
            is Result.Failure -> {
                apiError(response)
                return false
            }
        }
        return true
    }
    /**
     * Creates a new item with {status}. May have some additional information.
     */
    fun newItem(status: Int, extra: String? = null): Pair<Int, Int?> {
        if (deviceId.isNullOrEmpty()) {
            // In case, device was not registered make it happen.
            (context.applicationContext as ThisApp).initDevice()
            return deviceNotInitialized().run {
                -1 to null
            }
        }

        val request = fuelManager.put(
            "$HOST/newitem",
            listOf(
                "device" to deviceId,
                "status" to status
            )
        )
            .authentication().bearer(BEARER)
            .header("Connection" to "close")
        // The extra text is sent as the raw body only when non-empty.
        if (!extra.isNullOrEmpty()) {
            // Sending extra information during creation
            request.body(extra)
        }
        val (_, response, result) = request.responseJson()
        return when (result) {
            is Result.Failure -> {
                apiError(response)
                -1 to null
            }
            is Result.Success -> {
                val json = result.get().obj()
                // The first value is the item number. The second falls back to 0 when "_id" is
                // missing. Failure returns -1 with null.
                json.getInt("item") to json.optInt("_id")
            }
        }
    }
    /**
     * Retrieve information about device slot device is connected to.
     */
    fun getSlotInfo(): JSONObject? {
        val (_, response, result) = fuelManager.get(
            "$HOST/slot",
            listOf(
                "device" to deviceId
            )
        )
            .authentication().bearer(BEARER)
            .responseJson()
        return when (result) {
            is Result.Failure -> {
                apiError(response)
                null
            }
            is Result.Success -> result.get().obj()
        }
    }
    /**
     * requests PIN for the device in order to connect
     * other devices to it.
     */
    fun getPIN(): String? {
        if (deviceId.isNullOrEmpty()) {
            return deviceCannotInitialized("getPIN deviceId isNullOrEmpty").run {
                null
            }
        }

        val (_, response, result) = fuelManager.get(
            "$HOST/token",
            listOf(
                "device" to deviceId
            )
        )
            .authentication().bearer(BEARER)
            .responseJson()
        return when (result) {
            is Result.Failure -> {
                apiError(response)
                null
            }
            is Result.Success -> result.get()
                .obj().getString("token")
        }

    }
    /**
     * All devices are equal. This device is connected to {initiator} device.
     * {PIN} is entered by user and retrieved from the device itself.
     */
    fun deviceConnect(pin: String): JSONObject? {
        // TODO: отлов ошибки
        if (deviceId.isNullOrEmpty()) {
            // Register the device first if it has no id yet
            this.initDevice(null)
        }
        // This check is repeated because initDevice reports its own failures by broadcast and
        // leaves deviceId empty.
        if (deviceId.isNullOrEmpty()) {
            // Registration failed
            val deviceType = when {
                context.isTV() -> 0
                context.isEvotor() -> 2
                else -> 1
            }
            return deviceCannotInitialized("""
                deviceConnect deviceId isNullOrEmpty
                deviceType = $deviceType
            """.trimIndent()).run {
                null
            }
        }

        val body = JSONObject().apply {
            put("initiator", deviceId)
            put("token", pin)
        }
        val (_, response, result) = fuelManager.post("$HOST/connect")
            .authentication().bearer(BEARER)
            .body(body.toString())
            .responseJson()
        return when (result) {
            is Result.Success -> result.get().obj()
            is Result.Failure -> {
                apiError(response)
                null
            }
        }
    }
    /**
     * Completely wipes all items from the board.
     */
    fun boardClear(): JSONObject? {
       val (_, response, result) = fuelManager.delete(
            "$HOST/clear",
            listOf(
                "deviceId" to deviceId
            ))
            .authentication().bearer(BEARER)
            .responseJson()
        return when (result){
            is Result.Success -> result.get().obj()
            is Result.Failure -> {
                apiError(response)
                null
            }
        }

    }

    fun urlStatus(id: Int): String {
        // generates URL to status page, encoding item's ID to to be shared
        return "https://queue-display.example/status?item=$id"
    }

    fun updateFCMToken(fcm: String?) {
        // A null or empty token sends nothing. Request failures are neither broadcast nor
        // returned.
        if (!fcm.isNullOrEmpty()) {
            val body = JSONObject().apply {
                put("deviceId", deviceId)
                put("fcmToken", fcm)
            }
            val (_, _, result) = fuelManager.post("$HOST/fcm")
                .authentication().bearer(BEARER)
                .body(body.toString())
                .response()
            when (result) {
                is Result.Success -> {}
                is Result.Failure -> {}
            }
        }
    }
}
