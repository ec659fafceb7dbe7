/*
 * Checks where StartActivity and StartViewModel send a device, judged from its slot on the queue
 * server. A phone or an Evotor terminal with no controller lands on MenuFragment. A TV shows its
 * PIN and QR code and opens BoardActivity once a controller joins. The routing rules are also
 * checked one by one through checkState. The tests play the other devices with TestBase's
 * newDevice and join, which talk to the in-memory QueueServer directly.
 */
package ru.eldato.ordersboard

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import ru.eldato.ordersboard.ui.BoardActivity
import ru.eldato.ordersboard.ui.MenuFragment
import ru.eldato.ordersboard.ui.PinFragment
import ru.eldato.ordersboard.ui.StartActivity
import ru.eldato.ordersboard.ui.StartViewModel
import ru.eldato.ordersboard.ui.StateResult

class StartTest : TestBase() {

    /**
     * setup() takes the activity through create, start and resume, so its first fragment work has
     * been started.
     */
    private fun start() = Robolectric.buildActivity(StartActivity::class.java).setup().get()

    private fun StartActivity.screen() = supportFragmentManager.findFragmentById(R.id.screen)

    /**
     * A new view model on each call keeps the previous result from satisfying the wait; checkState
     * posts its result later, so the main looper is idled until it appears.
     */
    private fun state(): StateResult {
        val viewModel = StartViewModel(app)
        viewModel.checkState()
        idleUntil { viewModel.stateResult.value != null }
        return viewModel.stateResult.value!!
    }

    @Test
    fun phoneStartRegistersTheDeviceAndOpensTheMenu() {
        val activity = start()
        idleUntil { Api.deviceId != null && activity.screen() is MenuFragment }
        // A freshly registered phone has joined no one, so the server reports a null slot.
        assertTrue(request("GET", "/slot?device=${Api.deviceId}").isNull("slot"))
    }

    @Test
    fun recreatedStartDoesNotOpenTheBoardAgain() {
        // Another device of type 0 joins with this device's PIN, so this device's slot now holds a
        // TV and start routes straight to the board.
        join(newDevice(0), registered())
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        // nextStartedActivity consumes the launch, so the check at the end sees only launches made
        // after recreate().
        idleUntil { shadowOf(app).nextStartedActivity?.component?.className == BoardActivity::class.java.name }
        controller.recreate()
        // idleUntil { true } returns after a single 20 ms idle, so twenty rounds give the
        // recreated activity about 400 ms of looper time to launch the board again.
        repeat(20) { idleUntil { true } }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun evotorStartRegistersWithoutTokenAndShowsItsSettings() {
        ShadowBuild.setManufacturer("EVOTOR")
        val activity = start()
        idleUntil { Api.deviceId != null && activity.screen() is MenuFragment }
        // On an Evotor device the menu shows the Evotor settings block and hides the PIN button.
        val menu = activity.screen()!!.requireView()
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.evotorPrefferences).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.buttonPin).visibility)
    }

    @Test
    fun registeredTvShowsItsPinAndQrAndOpensTheBoardOnPush() {
        asTV()
        registered()
        val activity = start()
        idleUntil { activity.screen() is PinFragment }
        val screen = activity.screen()!!.requireView()
        val pin = screen.findViewById<TextView>(R.id.pinValue).text.toString()
        // The server formats PINs as six zero-padded digits.
        assertTrue(pin.matches(Regex("\\d{6}")))
        val qr = (screen.findViewById<ImageView>(R.id.qrCodeView).drawable as BitmapDrawable).bitmap
        // Reads the QR bitmap's pixels and decodes them with ZXing, so the test checks what a
        // scanner would actually read.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals("https://queue-display.example?pin=$pin", decoded.text)

        // Closing re-checks the state: still no controller, so a new PIN is shown.
        screen.findViewById<View>(R.id.bClose).performClick()
        // Every /token call issues a new PIN, so the wait passes only when the re-check has shown
        // a non-empty PIN that differs from the first one.
        idleUntil { activity.screen()?.view?.findViewById<TextView>(R.id.pinValue)?.text?.let { it.isNotEmpty() && it != pin } == true }
        // A controller of type 1 joins the TV's slot; the `_UPDATE` broadcast then makes the
        // activity check again and launch the board.
        join(newDevice(1), Api.deviceId!!)
        app.sendBroadcast(Intent("${app.packageName}_UPDATE"))
        idleUntil { shadowOf(activity).nextStartedActivity?.component?.className == BoardActivity::class.java.name }
    }

    @Test
    fun checkStateRoutesBySlotDevicesAndLastState() {
        assertEquals(StateResult.MENU, state()) // no slot info: unregistered
        val phone = newDevice(1)
        Api.deviceId = phone
        assertEquals(StateResult.MENU, state()) // empty slot elsewhere
        join(phone, newDevice(2))
        assertEquals(StateResult.MENU, state()) // a slot without a TV
        join(phone, newDevice(0))
        assertEquals(StateResult.BOARD, state()) // with a TV: lastState, BOARD by default
        // lastState is stored as the enum's ordinal.
        PreferenceManager.getDefaultSharedPreferences(app).edit { putInt("lastState", StateResult.KITCHEN.ordinal) }
        assertEquals(StateResult.KITCHEN, state())

        // The device type is read from the UI mode each time the state is checked, so switching to
        // TV here changes the routing for the devices created after it.
        asTV()
        val tv = newDevice(0)
        Api.deviceId = tv
        assertEquals(StateResult.PIN, state()) // empty slot on a TV
        // Another TV joins this TV's slot, so the slot still has no controller.
        join(newDevice(0), tv)
        assertEquals(StateResult.PIN, state()) // no controller
        join(newDevice(1), tv)
        assertEquals(StateResult.BOARD, state())
    }
}
