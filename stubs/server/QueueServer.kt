// Replacement for the queue-display server (it can't be had here). It keeps devices, slots, PINs
// and items in memory and answers the requests Api.kt makes, on 127.0.0.1 at a free port.
// start() points the app's HOST at it through the system property "ordersboard.host".
package queue.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Answers HTTP calls from in-memory maps. Every request must carry the bearer token; its query,
 * and a form body if there is one, are parsed into one map. The request is then dispatched in
 * answer by "METHOD path" while the server's lock is held. A device joins a slot by presenting a
 * PIN issued for another device. Items live on a Board that is keyed by the slot id, or by the
 * device's own id while it has no slot. A Failure becomes its own HTTP code, a JSON error becomes
 * 400, and both get a body with "message".
 */
class QueueServer {

    /**
     * slot stays null until the device joins another device's slot, or another device joins it.
     */
    private class Device(val id: String, val type: Int, val name: String?, var fcmToken: String?) {
        var slot: String? = null
    }

    /**
     * item is numbered within its board; id counts across the whole server.
     */
    private class Entry(val item: Int, val id: Int, var status: Int, val extra: JSONObject?)

    /** The items of one slot, or of one device that has no slot. */
    private class Board {
        val items = mutableListOf<Entry>()
        /**
         * Only ever grows, so a removed item's number is never given out again.
         */
        var lastItem = 0
    }

    private class Failure(val code: Int, message: String) : Exception(message)

    private val devices = mutableMapOf<String, Device>()
    /**
     * PIN to device id. Entries are never removed, so every PIN issued stays valid for joining.
     */
    private val pins = mutableMapOf<String, String>()
    private val boards = mutableMapOf<String, Board>()
    private var lastId = 0
    private val random = SecureRandom()
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply {
        server.createContext("/") { handle(it) }
        server.start()
        System.setProperty("ordersboard.host", url)
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        // All shared maps are read and written only under this lock; the response is written after
        // the lock is released.
        val (code, answer) = synchronized(this) {
            try {
                if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $BEARER") throw Failure(401, "Unauthorized")
                val body = exchange.requestBody.readBytes().decodeToString()
                // Fuel sends the parameters of a PUT without a body as a form body.
                val form = exchange.requestHeaders.getFirst("Content-Type").orEmpty().contains("form-urlencoded")
                // On duplicate keys the form value replaces the query value, because the
                // right-hand map wins in Map plus.
                val params = parse(exchange.requestURI.rawQuery) + (if (form) parse(body) else emptyMap())
                // A form body has already been turned into parameters, so answer is given an empty
                // body for it.
                200 to answer("${exchange.requestMethod} ${exchange.requestURI.path}", params, if (form) "" else body)
            } catch (e: Failure) {
                e.code to JSONObject().put("message", e.message)
            } catch (e: JSONException) {
                400 to JSONObject().put("message", e.message)
            }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // Tells the client not to keep a connection that it asked to close.
        exchange.requestHeaders.getFirst("Connection")?.let { exchange.responseHeaders.add("Connection", it) }
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Pieces without '=' are dropped and only the first '=' splits, so "a=b=c" gives a to "b=c". A
     * null query gives an empty map.
     */
    private fun parse(query: String?) = query.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun device(id: String?) = devices[id] ?: throw Failure(404, "Unknown device")

    /**
     * Creates an empty board on first use. Once a device has a slot, its items come from the
     * slot's board.
     */
    private fun board(device: Device) = boards.getOrPut(device.slot ?: device.id) { Board() }

    /**
     * Lists only the devices that share this device's non-null slot; a device without a slot gets
     * an empty array.
     */
    private fun slotInfo(device: Device) = JSONObject()
        .put("slot", device.slot ?: JSONObject.NULL)
        .put("devices", JSONArray(devices.values.filter { it.slot != null && it.slot == device.slot }.map {
            JSONObject().put("deviceid", it.id).put("type", it.type).put("name", it.name)
        }))

    private fun answer(request: String, params: Map<String, String>, body: String): JSONObject = when (request) {
        "PUT /newdevice" -> {
            val type = params["type"]?.toIntOrNull() ?: throw Failure(400, "No device type")
            val device = Device(UUID.randomUUID().toString(), type, params["name"], params["fmcid"])
            devices[device.id] = device
            JSONObject().put("deviceid", device.id)
        }
        "GET /slot" -> slotInfo(device(params["device"]))
        "GET /token" -> {
            val device = device(params["device"])
            var pin: String
            // Draws 0 to 999999 zero-padded to six digits (42 gives "000042") and draws again
            // while that PIN is taken.
            do pin = "%06d".format(random.nextInt(1_000_000)) while (pin in pins)
            pins[pin] = device.id
            JSONObject().put("token", pin)
        }
        "POST /connect" -> {
            val json = JSONObject(body)
            val initiator = device(json.optString("initiator"))
            // An unknown PIN gives 404.
            val owner = device(pins[json.optString("token")] ?: throw Failure(404, "Wrong PIN"))
            // A slot made for its owner keeps the owner's id, so the owner's items stay on it.
            if (owner.slot == null) owner.slot = owner.id
            // For example, TV T issues a PIN and phone P joins with it: T.slot and P.slot both
            // become T's id, so both read the board that already held T's items.
            initiator.slot = owner.slot
            slotInfo(initiator)
        }
        "PUT /newitem" -> {
            val board = board(device(params["device"]))
            // A non-blank body must be a JSON object; it becomes the item's extra.
            val extra = if (body.isBlank()) null else JSONObject(body)
            // Status defaults to 0. On a fresh board the first item becomes item 1, while _id
            // keeps counting across all boards.
            val entry = Entry(++board.lastItem, ++lastId, params["status"]?.toIntOrNull() ?: 0, extra)
            board.items += entry
            JSONObject().put("item", entry.item).put("_id", entry.id)
        }
        "GET /items" -> {
            val status = params["status"]?.toIntOrNull()
            // With no status parameter, every item is returned.
            val items = board(device(params["device"])).items.filter { status == null || it.status == status }
            JSONObject().put("items", JSONArray(items.map {
                JSONObject().put("item", it.item).put("status", it.status).put("extra", it.extra ?: JSONObject.NULL)
            }))
        }
        "POST /status" -> {
            val changes = JSONArray(body)
            for (i in 0 until changes.length()) {
                val change = changes.getJSONObject(i)
                val items = board(device(change.optString("device"))).items
                // Changes are applied in order, so a failure partway through keeps the earlier
                // changes and answers 404.
                val entry = items.firstOrNull { it.item == change.getInt("item") } ?: throw Failure(404, "Unknown item")
                entry.status = change.getInt("status")
                // Status 99 deletes the item from its board.
                if (entry.status == 99) items.remove(entry)
            }
            JSONObject().put("changed", changes.length())
        }
        "DELETE /clear" -> {
            // This request reads its device from "deviceId" rather than "device".
            val items = board(device(params["deviceId"])).items
            JSONObject().put("removed", items.size).also { items.clear() }
        }
        "POST /fcm" -> {
            val json = JSONObject(body)
            // A missing fcmToken throws JSONException, which is answered with 400.
            device(json.optString("deviceId")).fcmToken = json.getString("fcmToken")
            JSONObject()
        }
        else -> throw Failure(404, "No such request: $request")
    }

    companion object {
        /**
         * The header TestBase sends must match this value.
         */
        const val BEARER = "YOUR_API_TOKEN"
    }
}
