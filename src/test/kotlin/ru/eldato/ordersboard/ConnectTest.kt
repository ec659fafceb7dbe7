/*
 * Tests pairing this phone with another device by PIN on the start screen's connect fragment,
 * against the test server. connectScreen registers the phone, opens StartActivity, waits for the
 * menu and taps Connect. connect types a PIN and taps the button with that same id, which on this
 * screen submits it. The other device comes from newDevice and its PIN from pinOf. The server's
 * slot endpoint is read back to see whether pairing happened.
 */
package ru.eldato.ordersboard

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.eldato.ordersboard.ui.BoardActivity
import ru.eldato.ordersboard.ui.BottomQuestionFragment
import ru.eldato.ordersboard.ui.ConnectFragment
import ru.eldato.ordersboard.ui.MenuFragment
import ru.eldato.ordersboard.ui.StartActivity

class ConnectTest : TestBase() {

    /** Opens the connect screen from the menu of a registered phone. */
    private fun connectScreen(): StartActivity {
        registered()
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.screen) is MenuFragment }
        activity.findViewById<View>(R.id.buttonConnect).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.screen) is ConnectFragment }
        return activity
    }

    private fun StartActivity.connect(pin: String) {
        findViewById<EditText>(R.id.inputPin).setText(pin)
        findViewById<View>(R.id.buttonConnect).performClick()
    }

    @Test
    fun phoneConnectsByPinAndOpensTheBoard() {
        val tv = newDevice(0)
        val activity = connectScreen()
        activity.connect(pinOf(tv))
        idleUntil { shadowOf(activity).nextStartedActivity?.component?.className == BoardActivity::class.java.name }
        // The tv's slot lists its devices, and the entry at index 1 must carry this phone's device
        // id.
        assertEquals(Api.deviceId, request("GET", "/slot?device=$tv").getJSONArray("devices").getJSONObject(1).getString("deviceid"))
        // Opening the connect screen again waits for a PIN.
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.screen) is MenuFragment }
        activity.findViewById<View>(R.id.buttonConnect).performClick()
        // Idles twenty times without a condition, so an automatic connect from the reopened screen
        // would have time to start the board.
        repeat(20) { idleUntil { true } }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.screen) is ConnectFragment)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pinOfAnotherLengthIsIgnored() {
        val tv = newDevice(0)
        val activity = connectScreen()
        // take(5) cuts the PIN to five characters; a PIN of that length is never sent, so no board
        // opens and the tv's slot stays null.
        activity.connect(pinOf(tv).take(5))
        repeat(20) { idleUntil { true } }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(request("GET", "/slot?device=$tv").isNull("slot"))
    }

    @Test
    fun wrongPinShowsTheServersErrorInTheSheet() {
        val activity = connectScreen()
        // The server rejects this PIN. The sheet shows the status in its title and the server's
        // message as text, and the input is cleared for a new try.
        activity.connect("000000")
        idleUntil { activity.supportFragmentManager.findFragmentByTag("apiError")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("apiError") as BottomQuestionFragment
        assertEquals("Ошибка 404", sheet.requireView().findViewById<TextView>(R.id.questionTitle).text.toString())
        assertEquals("Wrong PIN", sheet.requireView().findViewById<TextView>(R.id.questionMessage).text.toString())
        assertEquals("", activity.findViewById<EditText>(R.id.inputPin).text.toString())
        // The negative button dismisses the sheet, which removes the fragment with that tag.
        sheet.requireView().findViewById<View>(R.id.buttonNegative).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("apiError") == null }
    }
}
