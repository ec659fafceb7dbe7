/*
 * Checks how Api reports failed calls and how it behaves without a device id, by collecting its
 * error broadcasts while it talks to the test server from TestBase.
 */
package ru.eldato.ordersboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : TestBase() {

    private val errors by lazy { broadcasts("ru.eldato.ordersboard_API_ERROR") }

    @Test
    fun failedCallsBroadcastTheServersMessageOrTheNoInternetText() {
        // Touching the lazy list registers the receiver before the first call; otherwise an early
        // broadcast could be missed.
        errors
        Api.deviceId = "unknown"
        assertTrue(Api.getItems(0).isEmpty())
        idleUntil { errors.size == 1 }
        assertEquals(404, errors[0].getIntExtra("status", 0))
        assertEquals("Unknown device", errors[0].getStringExtra("message"))

        // With the server stopped the connection fails, and the broadcast carries status -1 and
        // the no-internet string instead of a server message.
        server.stop()
        assertEquals(null, Api.getPIN())
        idleUntil { errors.size == 2 }
        assertEquals(-1, errors[1].getIntExtra("status", 0))
        assertEquals(app.getString(R.string.errNoInternet), errors[1].getStringExtra("message"))
    }

    @Test
    fun withoutDeviceIdNothingIsRequestedAndANewItemRegistersTheDevice() {
        errors
        server.stop()
        assertTrue(Api.getItems(0).isEmpty())
        repeat(10) { idleUntil { true } }
        assertTrue(errors.isEmpty()) // a request to the stopped server would have broadcast an error

        server = queue.server.QueueServer().start()
        assertEquals(-1 to null, Api.newItem(0))
        idleUntil { errors.size == 1 && Api.deviceId != null }
        assertEquals(426, errors[0].getIntExtra("status", 0))
    }
}
