/*
 * Base for the Robolectric tests. Before each test it starts a new QueueServer and SpeechServer,
 * and it stops both after the test. The media player shadow records every data source it is handed
 * into `played`. The HTTP work runs on real threads while the main looper is paused, so idleUntil
 * alternates looper idling with short real sleeps. The request helpers talk to the server with its
 * own bearer token, to act as other devices or to read its state.
 */
package ru.eldato.ordersboard

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Looper
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowUIModeManager
import org.robolectric.shadows.util.DataSource
import queue.server.QueueServer
import ru.evotor.framework.receipt.ReceiptApi
import speech.server.SpeechServer

/** Runs the app under Robolectric against the server replacement and the speech stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class TestBase {
    val app: ThisApp get() = RuntimeEnvironment.getApplication() as ThisApp
    /**
     * A new server is made for each test, so devices, PINs and items never carry over between
     * tests.
     */
    lateinit var server: QueueServer
    private val speech = SpeechServer()

    /** What the media player was asked to play: the host's part. */
    val played = mutableListOf<DataSource>()
    /**
     * The ding sound's resource URI as a DataSource, in the same form as the entries in `played`.
     */
    val ding get() = DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.ding}")

    @Before
    fun startServers() {
        // start() also sets the ordersboard.host property, which is how the app finds the server.
        server = QueueServer().start()
        speech.start()
        // Called for each data source the shadow player is given: it records the source and
        // reports 100 ms of media with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider {
            synchronized(played) { played += it }
            ShadowMediaPlayer.MediaInfo(100, 0)
        }
    }

    @After
    fun stopServers() {
        server.stop()
        speech.stop()
        // ReceiptApi.receipts is a process-wide map, so it is emptied to keep one test's receipt
        // from reaching the next.
        ReceiptApi.receipts.clear()
    }

    /**
     * Each round runs the main-looper work due within the next 20 ms of looper time, then tests
     * the condition, so the looper is always idled at least once. The real 10 ms sleep lets server
     * and worker threads make progress. After 10 s of wall time, check throws
     * IllegalStateException("timed out").
     */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Sets television mode on the shadow UiModeManager, so the app's TV checks see a TV.
     */
    fun asTV() = Shadow.extract<ShadowUIModeManager>(app.getSystemService(UiModeManager::class.java))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    /** Registers this device the way the app does on start. */
    fun registered(): String {
        // Runs the app's own registration and blocks until the server has given back a device id.
        app.initDevice()
        idleUntil { Api.deviceId != null }
        return Api.deviceId!!
    }

    /**
     * The list is filled by a receiver that is never unregistered. Broadcasts are delivered on the
     * main looper, so the list only grows while a test idles.
     */
    fun broadcasts(action: String): List<Intent> = mutableListOf<Intent>().also { list ->
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                list += intent
            }
        }, IntentFilter(action))
    }

    /** Plays another device, or reads the server, with the server's own requests. */
    fun request(method: String, path: String, body: String? = null): JSONObject {
        val connection = URL(server.url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Must match QueueServer.BEARER; otherwise the server answers 401.
        connection.setRequestProperty("Authorization", "Bearer YOUR_API_TOKEN")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection's inputStream throws for error status codes, so any failed request
        // fails the calling test.
        return JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
    }

    fun newDevice(type: Int) = request("PUT", "/newdevice?type=$type&name=other").getString("deviceid")

    /**
     * Each call issues a fresh PIN for the device.
     */
    fun pinOf(device: String) = request("GET", "/token?device=$device").getString("token")

    /**
     * The device joins the owner's slot using a newly issued PIN of the owner.
     */
    fun join(device: String, owner: String) =
        request("POST", "/connect", JSONObject().put("initiator", device).put("token", pinOf(owner)).toString())

    /**
     * By default it reads the app's own device, and throws if the app has not registered yet.
     */
    fun items(status: Int, device: String = Api.deviceId!!) =
        request("GET", "/items?device=$device&status=$status").getJSONArray("items")

    fun itemNumbers(status: Int) = items(status).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("item") } }

    /** The swipe callback ItemTouchHelper hands a user's swipe to. */
    fun swipeCallback(list: RecyclerView): ItemTouchHelper.Callback {
        // single() requires exactly one ItemTouchHelper among the list's item decorations.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // Reads ItemTouchHelper's private mCallback field by reflection.
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    }
}
